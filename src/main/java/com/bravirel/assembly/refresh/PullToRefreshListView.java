/*
 * Supplies a plain ListView, built from the context alone with no attributes, as the content, so
 * header pulls, footer pulls and scroll loading all act on it.
 */
package com.bravirel.assembly.refresh;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.ListView;

/**
 * 可下拉刷新的列表
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context);
    }
}
