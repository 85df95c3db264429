// Part of the afinal stand-in (net.tsz.afinal): the Picasso request behind FinalBitmap(Ref).
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

class BitmapLoad {

    static void display(Context context, final View view, String uri, int loading, int fail,
            int width, int height) {
        if (TextUtils.isEmpty(uri)) {
            // afinal shows nothing new for an empty uri; Picasso would throw
            if (fail != 0) {
                view.setBackgroundResource(fail);
            }
            return;
        }
        RequestCreator request = Picasso.with(context).load(uri);
        if (loading != 0) {
            request.placeholder(loading);
        }
        if (fail != 0) {
            request.error(fail);
        }
        if (width > 0 && height > 0) {
            request.resize(width, height).centerCrop();
        }
        if (view instanceof ImageView) {
            request.into((ImageView) view);
            return;
        }
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                view.setBackgroundDrawable(errorDrawable);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                view.setBackgroundDrawable(placeHolderDrawable);
            }
        };
        // Picasso keeps targets weakly: the view holds it while the load runs
        view.setTag(target);
        request.into(target);
    }
}
