/*
 * Puts a SwipeMenuListView from the swipe menu library, built from the context alone, inside the
 * pull container; the attributes given to this container are not passed on to it.
 */
package com.bravirel.assembly.refresh;

import android.content.Context;
import android.util.AttributeSet;

import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 * 可下拉刷新的滑动菜单列表
 */
public class PullToRefreshListViewSlid extends PullToRefreshBase<SwipeMenuListView> {

    public PullToRefreshListViewSlid(Context context) {
        this(context, null);
    }

    public PullToRefreshListViewSlid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected SwipeMenuListView createRefreshableView(Context context, AttributeSet attrs) {
        return new SwipeMenuListView(context);
    }
}
