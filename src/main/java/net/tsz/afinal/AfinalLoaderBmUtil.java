/*
 * Loads an image link into a view through one shared FinalBitmap. It uses three load threads and a
 * 10 MB (10 * 1024 * 1024 bytes) disk cache under the app's files directory.
 */
package net.tsz.afinal;

import android.content.Context;
import android.view.View;

public class AfinalLoaderBmUtil {
	private static Context mContext;
	private static AfinalLoaderBmUtil mAfinal = null;	
	public FinalBitmap finalBitmap = null;

	public AfinalLoaderBmUtil() {
		finalBitmap = FinalBitmap.create(mContext);
		finalBitmap.configBitmapLoadThreadSize(3);
		finalBitmap.configDiskCachePath(mContext.getFilesDir().getAbsolutePath() + "/ImageCache");
		finalBitmap.configDiskCacheSize(10 * 1024 * 1024);
	}
	/**
	 * The context is stored before Instance() because the constructor reads mContext. An _id of 1
	 * leaves the loading and failure images unset.
	 */
	public static void setImageBm(View v, String link,Context context,int _id) {
		mContext = context.getApplicationContext();
		Instance();
		if(_id != 1){
			mAfinal.finalBitmap.configLoadingImage(_id);
			mAfinal.finalBitmap.configLoadfailImage(_id);
		}
		mAfinal.finalBitmap.display(v, link);
	}

	public static AfinalLoaderBmUtil Instance() {
		if (mAfinal == null) {
			mAfinal = new AfinalLoaderBmUtil();
		}
		return mAfinal;
	}
}
