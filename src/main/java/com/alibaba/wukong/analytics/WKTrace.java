/*
 * Null-tolerant wrapper around a Doraemon Trace: each method forwards to the wrapped trace and
 * does nothing when it is null.
 */
package com.alibaba.wukong.analytics;

import com.alibaba.doraemon.trace.Trace;

/**
 * Trace的封装类，方便外部使用
 */
public class WKTrace {

    private Trace mTrace;

    public WKTrace(Trace trace) {
        this.mTrace = trace;
    }

    //记录添加信息
    public void info(String content) {
        if (mTrace != null) {
            mTrace.info(content);
        }
    }

    public void error(String content) {
        if (mTrace != null) {
            mTrace.error(content);
        }
    }

    /**
     * Logs content as info, linked to the given earlier trace id.
     */
    public void bridgeTo(String content, String lastTraceId) {
        if (mTrace != null) {
            mTrace.info(content, lastTraceId);
        }
    }

    //结束日志记录
    public void endTrace() {
        if (mTrace != null) {
            mTrace.endTrace();
        }
    }

    //包裹一个输入的runnable
    public Runnable wrapRunnable(Runnable runnable) {
        // With no trace, the runnable is returned unchanged instead of wrapped.
        return mTrace != null ? mTrace.wrapRunnable(runnable) : runnable;
    }
}
