/*
 * Delivers callback results on the Android main thread by posting them to a Handler bound to the
 * main Looper; a null callback is ignored before anything is posted.
 */
package com.alibaba.wukong;

import android.os.Handler;
import android.os.Looper;

/**
 * 回调工具: 结果都投递到主线程
 */
public class CallbackUtils {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Always posts, even when called on the main thread, so the runnable runs later and never
     * inline.
     */
    public static void runOnUiThread(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    public static <T> void onSuccess(final Callback<T> callback, final T data) {
        if (callback == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(data);
            }
        });
    }

    public static void onException(final Callback<?> callback, final String code, final String reason) {
        if (callback == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onException(code, reason);
            }
        });
    }
}
