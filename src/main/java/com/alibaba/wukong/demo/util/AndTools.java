/*
 * Static helpers for the demo screens: short toasts that skip a null context and empty text, a
 * one-button dialog, hiding the soft keyboard and a connectivity check.
 */
package com.alibaba.wukong.demo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alibaba.wukong.demo.R;

/**
 * 演示界面的 Android 小工具
 */
public class AndTools {

    /**
     * 短时间显示一条提示，空文字不显示
     */
    public static void showToast(Context context, String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        // Delegates to the String version, so a resource that resolves to empty text also shows
        // nothing.
        showToast(context, context.getString(resId));
    }

    /**
     * 弹出只有确定按钮的提示框
     */
    public static void showTips(Activity activity, String text) {
        // The button has no listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(R.string.sure, null).show();
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network (null info) and an active network that is not connected both count as
        // unavailable.
        return info != null && info.isConnected();
    }
}
