/*
 * Base for list-row holders: inflate builds the view from the subclass's layout id and then lets
 * the subclass find its child views. isNeedDraw tells callers whether a TextView's text differs
 * from new text, so they can skip needless updates.
 */
package com.alibaba.wukong.demo.imkit.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class ViewHolder {
    public int position = -1;
    public String tag;
    public ViewGroup parentView;

    public View inflate(Context context, ViewGroup groupView) {
        View view = View.inflate(context, getLayoutId(), groupView);

        initView(view);
        return view;
    }

    protected abstract int getLayoutId();

    protected abstract void initView(View view);

    /**
     * Null and empty count as equal; for example, null against "" gives false and "a" against ""
     * gives true. Non-empty values are compared with String.equals against the view's
     * CharSequence.
     */
    public static boolean isNeedDraw(String text, TextView view) {
        boolean ret = false;
        boolean tb_2 = false;
        boolean tb_1 = false;
        if (TextUtils.isEmpty(text)) {
            tb_1 = true;
        }
        if (TextUtils.isEmpty(view.getText())) {
            tb_2 = true;
        }
        if (!tb_1 && tb_2) {
            ret = true;
        }
        if (tb_1 && !tb_2) {
            ret = true;
        }
        if (!tb_1 && !tb_2) {
            if (!text.equals(view.getText())) {
                ret = true;
            }
        }
        return ret;
    }

}
