/*
 * Captures the caller's traceId at wrap time and sets it on whichever thread runs the wrapper,
 * restoring that thread's previous id afterward.
 */
package com.alibaba.doraemon.impl.trace;

import android.text.TextUtils;

/**
 * 把当前线程的 traceId 带到执行 runnable 的线程上
 */
public class TraceIdTransmitter {

    public static Runnable wrapRunnable(final Runnable runnable) {
        final String traceId = TraceId.getThreadTraceId();
        // With no traceId on the calling thread, the runnable is returned unwrapped.
        if (TextUtils.isEmpty(traceId)) {
            return runnable;
        }
        final TraceIdReference ref = TraceId.getTraceIdRef(traceId, "t");
        // This transfer count keeps the reference in TraceId's table until the wrapper has run and
        // released it in its finally block.
        ref.incTransferRef();
        return new Runnable() {
            @Override
            public void run() {
                String old = TraceId.getThreadTraceId();
                TraceId.setThreadTraceId(traceId);
                try {
                    runnable.run();
                } finally {
                    TraceId.setThreadTraceId(old);
                    ref.decTransferRef();
                }
            }
        };
    }
}
