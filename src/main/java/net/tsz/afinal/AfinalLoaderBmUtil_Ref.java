/*
 * Loads an image link through one shared FinalBitmapRef, passing the target view and a second view
 * to display. It uses three load threads and a 10 MB disk cache in files/ImageCache.
 */
package net.tsz.afinal;

import android.content.Context;
import android.view.View;

public class AfinalLoaderBmUtil_Ref {
	private static Context mContext;
	private static AfinalLoaderBmUtil_Ref mAfinal = null;	
	public FinalBitmapRef finalBitmap = null;

	public AfinalLoaderBmUtil_Ref() {
		finalBitmap = FinalBitmapRef.create(mContext);
		finalBitmap.configBitmapLoadThreadSize(3);
		finalBitmap.configDiskCachePath(mContext.getFilesDir().getAbsolutePath() + "/ImageCache");
		finalBitmap.configDiskCacheSize(10 * 1024 * 1024);
	}
	/**
	 * The application context must be stored first, since Instance() may build the loader, which
	 * reads mContext. An _id of 1 skips setting the loading and failure images.
	 */
	public static void setImageBm(View v,View ref, String link,Context context,int _id) {
		mContext = context.getApplicationContext();
		Instance();
		if(_id != 1){
			mAfinal.finalBitmap.configLoadingImage(_id);
			mAfinal.finalBitmap.configLoadfailImage(_id);
		}
		mAfinal.finalBitmap.display(v, ref, link);
	}

	public static AfinalLoaderBmUtil_Ref Instance() {
		if (mAfinal == null) {
			mAfinal = new AfinalLoaderBmUtil_Ref();
		}
		return mAfinal;
	}
}
