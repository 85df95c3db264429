/*
 * Base fragment. It keeps the attached Activity and inflates the subclass's getLayoutId layout in
 * onCreateView without attaching it to the container. It then calls initViews, where subclasses
 * look up views through findViewById on that root.
 */
package com.alibaba.wukong.demo.base.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment 基类：onCreateView 填充 getLayoutId() 的布局，再由子类在 initViews 里取控件。
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class FragmentBase extends Fragment {
    protected Activity mActivity;
    private View mRootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutId(), container, false);
        initViews();
        return mRootView;
    }

    /**
     * Valid only after onCreateView has set the root; before that mRootView is null.
     */
    protected View findViewById(int id) {
        return mRootView.findViewById(id);
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();
}
