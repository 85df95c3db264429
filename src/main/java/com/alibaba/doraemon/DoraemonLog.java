/*
 * Passes tag and message unchanged to android.util.Log at debug, warning and error level.
 */
package com.alibaba.doraemon;

import android.util.Log;

/**
 * 基础组件统一日志
 */
public class DoraemonLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
