/*
 * A ListView whose first header row starts at height 0 and grows as the user drags down while that
 * row is showing, one pixel per 1.8 pixels of finger travel. When the gesture ends with the header
 * at full height, it stays open, shows progress and calls onRefresh; shorter, it collapses. Until
 * stopRefresh runs, drags no longer resize the header. A footer row, present only while pull load
 * is enabled, calls onLoadMore on each tap.
 */
package com.bravirel.assembly.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravirel.assemblyl.R;

/**
 * 下拉刷新列表: the header row grows while the first row is pulled down; released at its full
 * height it calls onRefresh() until stopRefresh(). With setPullLoadEnable(true) the footer row
 * calls onLoadMore() when tapped.
 */
public class XRefreashListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** 阻尼系数 */
    private static final float OFFSET_RADIO = 1.8f;

    private View mHeaderView;
    private TextView mHeaderHint;
    private View mHeaderArrow;
    private ProgressBar mHeaderProgress;
    private View mFooterView;
    private int mHeaderHeight;
    /**
     * Last raw screen Y; -1 means unset, and every action other than DOWN and MOVE resets it.
     */
    private float mLastY = -1;
    private boolean mPullRefreshing = false;
    private IXListViewListener mListViewListener;

    public XRefreashListView(Context context) {
        this(context, null);
    }

    public XRefreashListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Full header height, 60 dp rounded to the nearest pixel; reaching it on release starts a
        // refresh.
        mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density + 0.5f);
        LayoutInflater inflater = LayoutInflater.from(context);
        mHeaderView = inflater.inflate(R.layout.pull_xlistview_header, this, false);
        mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderArrow = mHeaderView.findViewById(R.id.xlistview_header_arrow);
        mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
        mHeaderView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 0));
        // Added with no data and not selectable, so it never acts as a clickable row; it is list
        // position 0.
        addHeaderView(mHeaderView, null, false);
        mFooterView = inflater.inflate(R.layout.pull_xlistview_footer, this, false);
        // Every tap calls onLoadMore again; nothing here tracks whether a load is already running.
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListViewListener != null) {
                    mListViewListener.onLoadMore();
                }
            }
        });
    }

    public void setPullLoadEnable(boolean enable) {
        // Removing first means repeated true calls never add the footer twice.
        removeFooterView(mFooterView);
        if (enable) {
            addFooterView(mFooterView);
        }
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    /**
     * Ends a refresh: puts back the arrow and normal hint and collapses the header, so later moves
     * can resize it again.
     */
    public void stopRefresh() {
        mPullRefreshing = false;
        mHeaderArrow.setVisibility(View.VISIBLE);
        mHeaderProgress.setVisibility(View.INVISIBLE);
        mHeaderHint.setText(R.string.xlistview_header_hint_normal1);
        setHeaderHeight(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Takes the current point as the start when no DOWN has set one since the last reset.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                int height = mHeaderView.getLayoutParams().height;
                // Resizes only when not refreshing, the header row is showing, and either it is
                // already open or the finger moves down. An 18 px move grows it 10 px.
                if (!mPullRefreshing && getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
                    setHeaderHeight(Math.max(0, height + (int) (deltaY / OFFSET_RADIO)));
                    // Moves the list back to position 0 so the growing header stays in view.
                    setSelection(0);
                    // Returning here skips ListView's own scroll handling for this move.
                    return true;
                }
                break;
            // Any action other than DOWN and MOVE, including UP and CANCEL, resets the start point
            // and settles the header.
            default:
                mLastY = -1;
                if (!mPullRefreshing && mHeaderView.getLayoutParams().height >= mHeaderHeight) {
                    mPullRefreshing = true;
                    setHeaderHeight(mHeaderHeight);
                    mHeaderArrow.setVisibility(View.INVISIBLE);
                    mHeaderProgress.setVisibility(View.VISIBLE);
                    mHeaderHint.setText(R.string.xlistview_header_hint_loading1);
                    if (mListViewListener != null) {
                        mListViewListener.onRefresh();
                    }
                } else if (!mPullRefreshing) {
                    setHeaderHeight(0);
                }
                break;
        }
        // DOWN, moves that don't pull, and the release still reach ListView, so normal scrolling,
        // clicks and flings keep working.
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        lp.height = height;
        mHeaderView.setLayoutParams(lp);
    }
}
