// Stand-in for afinal's FinalBitmap (net.tsz.afinal), which no registry serves.
// It hands the loading on to Picasso 2.5.2, which keeps its own thread pool and caches, so the
// thread and disk-cache settings are accepted and not used.
package net.tsz.afinal;

import android.content.Context;
import android.view.View;

public class FinalBitmap {
    final Context mContext;
    int mLoadingImage;
    int mLoadfailImage;

    FinalBitmap(Context context) {
        mContext = context.getApplicationContext();
    }

    public static FinalBitmap create(Context context) {
        return new FinalBitmap(context);
    }

    public FinalBitmap configBitmapLoadThreadSize(int size) {
        return this;
    }

    public FinalBitmap configDiskCachePath(String path) {
        return this;
    }

    public FinalBitmap configDiskCacheSize(int size) {
        return this;
    }

    public FinalBitmap configLoadingImage(int resId) {
        mLoadingImage = resId;
        return this;
    }

    public FinalBitmap configLoadfailImage(int resId) {
        mLoadfailImage = resId;
        return this;
    }

    /**
     * Shows the image at uri in an ImageView, or as the background of any other view.
     */
    public void display(View imageView, String uri) {
        BitmapLoad.display(mContext, imageView, uri, mLoadingImage, mLoadfailImage, 0, 0);
    }
}
