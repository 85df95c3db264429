package com.alibaba.doraemon.impl.trace;

import android.text.TextUtils;

import com.alibaba.doraemon.trace.Trace;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.OutputStream;
import java.util.Date;

/**
 * Trace 实现：沿用线程上的 traceId（没有则新建），日志写入分类对应的 FileLogger。
 * 每行：时间 \u0001 线程id \u0001 I/E \u0001 traceId \u0001 tag \u0001 内容
 */
public class TraceImpl implements Trace {

    private static final int INFO  = 0;
    private static final int ERROR = 1;

    private String           mTag;
    private String           mTraceId;
    private FileLogger       mLogger;
    private TraceIdReference mRef;

    @Override
    public void startTrace(String tag, String category) {
        mTag = tag;
        mLogger = FileLogger.getFileLogger(category);
        mTraceId = TraceId.getThreadTraceId();
        if (TextUtils.isEmpty(mTraceId)) {
            mTraceId = TraceId.newTraceId();
            TraceId.setThreadTraceId(mTraceId);
        }
        mRef = TraceId.getTraceIdRef(mTraceId, tag);
        mRef.incRef();
    }

    @Override
    public void info(String msg) {
        log(INFO, mTraceId, msg);
    }

    @Override
    public void info(String msg, String otherTraceId) {
        log(INFO, mTraceId + "," + otherTraceId, msg);
    }

    @Override
    public void error(String msg) {
        log(ERROR, mTraceId, msg);
    }

    @Override
    public void endTrace() {
        // 当前线程不再引用时清掉线程上的 traceId
        if (mRef != null && mRef.decRef() == 0 && mTraceId.equals(TraceId.getThreadTraceId())) {
            TraceId.setThreadTraceId(null);
        }
        mRef = null;
    }

    @Override
    public Runnable wrapRunnable(Runnable runnable) {
        return TraceIdTransmitter.wrapRunnable(runnable);
    }

    @Override
    public void fillAll2OutputStream(String user, OutputStream os, int level, Date start, Date end) {
        FileLogger.cloneAllLog(user, start, end, level, os);
    }

    @Override
    public void fill2OutputStream(OutputStream os, String category, int level, Date start, Date end) {
        FileLogger.getFileLogger(category).cloneLog(start, end, level, os);
    }

    private void log(int level, String traceId, String msg) {
        if (mLogger == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(CommonUtils.getDateWithMillis(System.currentTimeMillis()));
        sb.append('\u0001').append(java.lang.Thread.currentThread().getId());
        sb.append('\u0001').append(level == INFO ? "I" : "E");
        sb.append('\u0001').append(traceId);
        sb.append('\u0001').append(mTag);
        sb.append('\u0001').append(msg).append("\n");
        mLogger.traceLog(sb.toString(), level);
    }
}
