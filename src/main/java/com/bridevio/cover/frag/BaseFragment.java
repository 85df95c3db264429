package com.bridevio.cover.frag;

import android.app.Fragment;
import android.view.View;

/**
 * 主界面 tab 的基类: mView holds the view built once in onCreateView.
 */
public class BaseFragment extends Fragment {
	protected View mView;
}
