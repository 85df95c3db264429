/*
 * A ListView that paints a plain title bar across its top edge after its rows are drawn.
 * setPinnedHeaderText stores the title and asks for a redraw only when the title changes, and
 * dispatchDraw paints the bar whenever a title is set.
 */
package com.bravirel.assembly.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 固定标题列表: draws the current section title in a bar over the top of the list.
 * The adapter sets the title as the list scrolls; null hides the bar.
 */
public class PinnedHeaderListView extends ListView {

    private String mHeaderText;
    private int mHeaderHeight;
    private Paint mBgPaint = new Paint();
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PinnedHeaderListView(Context context) {
        this(context, null);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Bar height is 24dp rounded to whole pixels, e.g. 48 px at density 2.
        mHeaderHeight = (int) (24 * density + 0.5f);
        mBgPaint.setColor(0xffeeeeee);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(14 * density);
    }

    public void setPinnedHeaderText(String text) {
        // Null-safe comparison: null to text, text to null or one text to another all count as a
        // change and redraw, while the same title again does nothing.
        if (text == null ? mHeaderText != null : !text.equals(mHeaderText)) {
            mHeaderText = text;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rows are drawn first so the bar covers them.
        super.dispatchDraw(canvas);
        if (mHeaderText != null) {
            canvas.drawRect(0, 0, getWidth(), mHeaderHeight, mBgPaint);
            // ascent is negative, so this baseline puts the text's vertical centre in the middle
            // of the bar; the left padding below is half the bar height.
            float y = (mHeaderHeight - mTextPaint.ascent() - mTextPaint.descent()) / 2;
            canvas.drawText(mHeaderText, mHeaderHeight / 2f, y, mTextPaint);
        }
    }
}
