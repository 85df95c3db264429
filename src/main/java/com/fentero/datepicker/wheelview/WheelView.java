/*
 * Draws a vertical run of number labels around the current item and lets a drag change that item.
 * onTouchEvent adds the finger's movement to scrollingOffset, turning each item height of travel
 * into a step through setCurrentItem and keeping the leftover as a pixel shift that onDraw applies
 * to every row. setCurrentItem wraps or clamps the index against the adapter's count, so an item
 * set before an adapter is attached is lost. Listeners hear the start of each touch and its end,
 * when the offset snaps back to zero.
 */
package com.fentero.datepicker.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fentero.datepicker.wheelview.adapter.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Numeric wheel view: shows visibleItems rows around the current item; a vertical drag moves
 * the current item one row per item height, wrapping round when cyclic. Scrolling listeners
 * hear when a touch starts and when it ends.
 */
public class WheelView extends View {

    private static final int ITEM_HEIGHT_DP = 36;

    private NumericWheelAdapter viewAdapter;
    private boolean isCyclic = false;
    private int visibleItems = 5;
    private int currentItem = 0;
    private int itemHeight;
    private float lastTouchY;
    /**
     * Drag distance not yet turned into an item change, kept within half an item height after each
     * move.
     */
    private float scrollingOffset;
    private Paint itemsPaint;
    private Paint centerPaint;
    private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        itemHeight = (int) (ITEM_HEIGHT_DP * density + 0.5f);
        itemsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        itemsPaint.setTextAlign(Paint.Align.CENTER);
        itemsPaint.setTextSize(16 * density);
        itemsPaint.setColor(Color.GRAY);
        // Copies the text size and alignment of itemsPaint, so only the colour differs for the
        // centre row.
        centerPaint = new Paint(itemsPaint);
        centerPaint.setColor(Color.BLACK);
    }

    public void setViewAdapter(NumericWheelAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        // Re-applies the current index so it fits the new item count.
        setCurrentItem(currentItem);
        invalidate();
    }

    public NumericWheelAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Sets the current item: wrapped round when cyclic, otherwise kept within the adapter's range.
     */
    public void setCurrentItem(int index) {
        // E.g. cyclic with 12 items, index -1 gives ((-1 % 12) + 12) % 12 = 11; not cyclic, 15 is
        // clamped to 11.
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        if (count == 0) {
            currentItem = 0;
        } else if (isCyclic) {
            currentItem = ((index % count) + count) % count;
        } else {
            currentItem = Math.max(0, Math.min(count - 1, index));
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred height is visibleItems rows, e.g. 5 rows of 72 px at density 2 gives 360 px,
        // limited by the parent's spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        float centerY = getHeight() / 2f + scrollingOffset;
        // Draws one row beyond each side of the visible ones, e.g. i from -3 to 3 for 5 items, so
        // a row sliding in during a drag is already painted.
        for (int i = -visibleItems / 2 - 1; i <= visibleItems / 2 + 1; i++) {
            int index = currentItem + i;
            if (isCyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            // Places the text's vertical centre on the row's centre line.
            float y = centerY + i * itemHeight - (itemsPaint.ascent() + itemsPaint.descent()) / 2;
            canvas.drawText(viewAdapter.getItemText(index), getWidth() / 2f, y, i == 0 ? centerPaint : itemsPaint);
        }
        canvas.drawLine(0, getHeight() / 2f - itemHeight / 2f, getWidth(), getHeight() / 2f - itemHeight / 2f, itemsPaint);
        canvas.drawLine(0, getHeight() / 2f + itemHeight / 2f, getWidth(), getHeight() / 2f + itemHeight / 2f, itemsPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed even without an adapter, so they do not pass on to views behind the
        // wheel.
        if (viewAdapter == null) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingStarted(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                scrollingOffset += event.getY() - lastTouchY;
                lastTouchY = event.getY();
                // dragging down shows earlier items
                while (scrollingOffset > itemHeight / 2f) {
                    // E.g. item height 72 and offset 40: it exceeds 36, so the offset becomes -32
                    // and the current item moves back by one.
                    scrollingOffset -= itemHeight;
                    setCurrentItem(currentItem - 1);
                }
                while (scrollingOffset < -itemHeight / 2f) {
                    scrollingOffset += itemHeight;
                    setCurrentItem(currentItem + 1);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The leftover offset is dropped without animation, so the wheel snaps straight to
                // the current item.
                scrollingOffset = 0;
                invalidate();
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingFinished(this);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
