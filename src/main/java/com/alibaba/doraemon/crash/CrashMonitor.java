/*
 * Becomes the default uncaught-exception handler as soon as it is constructed. It remembers the
 * handler it replaced. On a crash it calls each registered CrashHandler in registration order,
 * then the previous handler. The copy-on-write list lets handlers be registered from any thread
 * while a crash is being handled.
 */
package com.alibaba.doraemon.crash;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 挂在默认未捕获异常处理器前面：先通知已注册的 CrashHandler，再交给原来的处理器
 */
public class CrashMonitor implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashMonitor";

    private final List<CrashHandler> mHandlers = new CopyOnWriteArrayList<CrashHandler>();
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public CrashMonitor() {
        // The previous handler must be read before replacing it, or the crash could no longer be
        // passed on.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void registerCrashHandler(CrashHandler handler) {
        mHandlers.add(handler);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        for (CrashHandler handler : mHandlers) {
            try {
                // Catches everything one handler throws, so one failing handler neither stops the
                // others nor keeps the previous handler from running.
                handler.onCaughtCrash(thread, ex);
            } catch (Throwable e) {
                Log.e(TAG, "crash handler failed", e);
            }
        }
        // When there was no previous handler, this returns after the CrashHandlers have run.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
