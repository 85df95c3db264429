/*
 * A vertical index strip of 27 labels, a history label then A to Z, each given an equal slice of
 * the view's height. A touch maps its y to a slice and reports that label only when the slice
 * changes. The chosen label is drawn red until the finger lifts or the gesture is cancelled.
 */
package com.bravirel.assembly.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 右侧字母索引: "历史" then A to Z from top to bottom; a touch reports each letter it moves onto.
 */
public class MyLetterListView extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    static final String[] LETTERS = {"历史", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private OnTouchingLetterChangedListener mListener;
    /**
     * Index of the highlighted label, or -1 for none.
     */
    private int mChoose = -1;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyLetterListView(Context context) {
        this(context, null);
    }

    public MyLetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(11 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each label sits at the bottom of its slice, lifted by the descent so it stays inside: at
        // height 540 a slice is 20 px, and label 0's baseline is 20 minus the descent.
        float singleHeight = getHeight() / (float) LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mChoose ? Color.RED : Color.DKGRAY);
            canvas.drawText(LETTERS[i], getWidth() / 2f, singleHeight * (i + 1) - mPaint.descent(), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mChoose = -1;
            invalidate();
            return true;
        }
        // Truncating picks the slice: y 95 in a 540 px view gives 95 / 540 * 27 = 4.75, slice 4,
        // label D.
        int c = (int) (event.getY() / getHeight() * LETTERS.length);
        // The bounds check drops points dragged below the view or well above it; truncation toward
        // zero still maps y just above the top, down to -20 here, to slice 0.
        if (c != mChoose && c >= 0 && c < LETTERS.length) {
            mChoose = c;
            if (mListener != null) {
                mListener.onTouchingLetterChanged(LETTERS[c]);
            }
            invalidate();
        }
        // Consuming every event, DOWN included, keeps the whole gesture on this strip.
        return true;
    }
}
