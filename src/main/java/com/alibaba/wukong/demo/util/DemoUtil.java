package com.alibaba.wukong.demo.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 演示界面共用的工具：一个全局的进度框
 */
public class DemoUtil {

    private static ProgressDialog sProgressDialog;

    /**
     * 显示进度框，已有的进度框先关闭
     */
    public static void showProgressDialog(Activity activity, String message) {
        dismissProgressDialog();
        sProgressDialog = ProgressDialog.show(activity, null, message, true, false);
    }

    /**
     * 关闭进度框，没有显示时什么也不做
     */
    public static void dismissProgressDialog() {
        if (sProgressDialog != null) {
            if (sProgressDialog.isShowing()) {
                sProgressDialog.dismiss();
            }
            sProgressDialog = null;
        }
    }
}
