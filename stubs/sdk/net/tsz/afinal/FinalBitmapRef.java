// Stand-in for FinalBitmapRef, a local variant of afinal's FinalBitmap (net.tsz.afinal) that no
// registry serves. Like FinalBitmap it hands on to Picasso; display(view, ref, uri) sizes the
// image to the reference view once that view has been laid out.
package net.tsz.afinal;

import android.content.Context;
import android.view.View;

public class FinalBitmapRef extends FinalBitmap {

    FinalBitmapRef(Context context) {
        super(context);
    }

    public static FinalBitmapRef create(Context context) {
        return new FinalBitmapRef(context);
    }

    public void display(View imageView, View ref, String uri) {
        BitmapLoad.display(mContext, imageView, uri, mLoadingImage, mLoadfailImage,
                ref.getWidth(), ref.getHeight());
    }
}
