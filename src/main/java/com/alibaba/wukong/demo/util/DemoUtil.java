/*
 * Keeps one app-wide ProgressDialog in a static field, so each show replaces the previous dialog
 * and dismiss works from any screen. It also provides a single background thread and a shortcut to
 * the current openId.
 */
package com.alibaba.wukong.demo.util;

import android.app.Activity;
import android.app.ProgressDialog;

import com.alibaba.wukong.auth.AuthService;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 演示界面共用的工具：一个全局的进度框
 */
public class DemoUtil {

    private static ProgressDialog sProgressDialog;
    /**
     * A single thread, so tasks run one at a time in the order they were submitted.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    /**
     * 显示进度框，已有的进度框先关闭
     */
    public static void showProgressDialog(Activity activity, String message) {
        dismissProgressDialog();
        // The dialog is indeterminate and not cancelable, so it stays up until
        // dismissProgressDialog is called.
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

    /**
     * 演示界面的后台线程，登录、注册在这里发起
     */
    public static Executor getExecutor() {
        return sExecutor;
    }

    /**
     * 当前登录用户的 openId，未登录为 0
     */
    public static long currentOpenId() {
        return AuthService.getInstance().getOpenId();
    }
}
