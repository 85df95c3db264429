/*
 * A ListView whose rows slide left to reveal a fixed-width strip, done by scrolling the row view
 * itself. onInterceptTouchEvent records where a gesture starts, closes any other open row and
 * takes over the gesture once it turns horizontal; onTouchEvent then drags the touched row and, on
 * release, snaps it fully open or shut. mOpenedView remembers the open row between gestures.
 */
package com.bravirel.assembly.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 左滑显示右侧按钮的列表. Each row holds a left pane as wide as the list and a right pane
 * getRightViewWidth() wide; a left swipe scrolls the row to show the right pane, and a touch on
 * another row closes the open one.
 */
public class SwipeListView extends ListView {

    /**
     * Strip width: 90dp rounded to whole pixels, e.g. 270 px at density 3.
     */
    private int mRightViewWidth;
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mIsHorizontal;
    private View mCurrentView;
    private View mOpenedView;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRightViewWidth = (int) (90 * context.getResources().getDisplayMetrics().density + 0.5f);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getRightViewWidth() {
        return mRightViewWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mIsHorizontal = false;
            // The row under the finger: adapter position less the first visible position, since
            // getChildAt counts only on-screen children.
            int position = pointToPosition((int) mDownX, (int) mDownY);
            mCurrentView = position == INVALID_POSITION ? null
                    : getChildAt(position - getFirstVisiblePosition());
            if (mOpenedView != null && mOpenedView != mCurrentView) {
                mOpenedView.scrollTo(0, 0);
                mOpenedView = null;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && isHorizontalMove(ev)) {
            // Returning true here sends the rest of the gesture to onTouchEvent instead of the
            // row's children.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mCurrentView != null && isHorizontalMove(ev)) {
                    int start = mCurrentView == mOpenedView ? mRightViewWidth : 0;
                    // The offset grows as the finger moves left of the down point, and an open row
                    // starts from full width; e.g. width 270 and an open row dragged 100 px right
                    // gives 170.
                    int x = (int) (start + mDownX - ev.getX());
                    mCurrentView.scrollTo(Math.max(0, Math.min(mRightViewWidth, x)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsHorizontal && mCurrentView != null) {
                    // Snaps open only past half the width: at 270 px a scrollX of 136 opens and
                    // 135 closes.
                    boolean open = mCurrentView.getScrollX() > mRightViewWidth / 2;
                    mCurrentView.scrollTo(open ? mRightViewWidth : 0, 0);
                    mOpenedView = open ? mCurrentView : null;
                    mIsHorizontal = false;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isHorizontalMove(MotionEvent ev) {
        if (!mIsHorizontal) {
            float dx = Math.abs(ev.getX() - mDownX);
            // Turns true once the finger has moved beyond the touch slop sideways and further
            // across than up or down; it then stays true for the rest of the gesture.
            mIsHorizontal = dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
        }
        return mIsHorizontal;
    }
}
