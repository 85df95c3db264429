/*
 * Draws its image clipped to a chat-bubble outline. onDraw rebuilds one Path on each draw from the
 * current size and the three attributes read in the constructor, clips the canvas to it, lets
 * ImageView draw inside, and then tints the clipped area with the selection color while pressed.
 * drawableStateChanged forces a redraw so that the tint follows press and release.
 */
package com.alibaba.wukong.demo.imkit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alibaba.wukong.demo.R;

/**
 * 聊天气泡里的图片：按气泡形状裁剪，箭头在 makeupDirection 一侧、距顶部 makeupHeight 处；
 * 按下时盖上 colorSelection。
 */
public class MakeupImageView extends ImageView {
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private int mMakeupHeight;
    private int mDirection;
    private int mSelectionColor;

    public MakeupImageView(Context context) {
        this(context, null);
    }

    public MakeupImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MakeupImageView);
        mMakeupHeight = a.getDimensionPixelSize(R.styleable.MakeupImageView_makeupHeight, 0);
        mDirection = a.getInt(R.styleable.MakeupImageView_makeupDirection, DIRECTION_LEFT);
        mSelectionColor = a.getColor(R.styleable.MakeupImageView_colorSelection, 0);
        // TypedArray instances come from a shared pool and must be recycled once the values are
        // read.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // 箭头宽度取 makeupHeight 的一半
        int arrow = mMakeupHeight / 2;
        mPath.reset();
        // With makeupHeight 20 on a 200x100 view pointing right, the body is the rectangle from
        // 0,0 to 180,100 and the arrow is the triangle (180,20), (200,30), (180,40). A
        // makeupHeight of 0 gives an empty arrow and a square-cornered body over the full width.
        if (mDirection == DIRECTION_RIGHT) {
            mRect.set(0, 0, w - arrow, h);
            mPath.moveTo(w - arrow, mMakeupHeight);
            mPath.lineTo(w, mMakeupHeight + arrow);
            mPath.lineTo(w - arrow, mMakeupHeight + mMakeupHeight);
        } else {
            mRect.set(arrow, 0, w, h);
            mPath.moveTo(arrow, mMakeupHeight);
            mPath.lineTo(0, mMakeupHeight + arrow);
            mPath.lineTo(arrow, mMakeupHeight + mMakeupHeight);
        }
        mPath.close();
        // The triangle and the rounded body go into one path, with a corner radius equal to the
        // arrow width, so the clip is their union.
        mPath.addRoundRect(mRect, arrow, arrow, Path.Direction.CW);
        // save and restore keep the clip confined to this view's own drawing pass.
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        // A selection color of 0, the attribute's default, turns the pressed tint off.
        if (isPressed() && mSelectionColor != 0) {
            canvas.drawColor(mSelectionColor);
        }
        canvas.restore();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
}
