/*
 * Puts a SwipeListView, built from the context alone, inside the pull container; the attributes
 * given to this container are not passed on to that list.
 */
package com.bravirel.assembly.refresh;

import android.content.Context;
import android.util.AttributeSet;

import com.bravirel.assembly.widget.SwipeListView;

/**
 * 可下拉刷新的左滑删除列表
 */
public class PullToRefreshListViewLeft extends PullToRefreshBase<SwipeListView> {

    public PullToRefreshListViewLeft(Context context) {
        this(context, null);
    }

    public PullToRefreshListViewLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected SwipeListView createRefreshableView(Context context, AttributeSet attrs) {
        return new SwipeListView(context);
    }
}
