/*
 * Callback that CrashMonitor runs for each uncaught exception before passing it on to the previous
 * handler.
 */
package com.alibaba.doraemon.crash;

/**
 * 崩溃时（进程退出前）被调用
 */
public interface CrashHandler {
    void onCaughtCrash(Thread thread, Throwable ex);
}
