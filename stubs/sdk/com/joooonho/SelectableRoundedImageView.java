// Stand-in for SelectableRoundedImageView (com.joooonho), served as an AAR only, which Maven
// can't put on the class path. A plain ImageView: corners are not rounded.
package com.joooonho;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SelectableRoundedImageView extends ImageView {

    public SelectableRoundedImageView(Context context) {
        super(context);
    }

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
