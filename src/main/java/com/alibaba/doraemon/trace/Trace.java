package com.alibaba.doraemon.trace;

import java.io.OutputStream;
import java.util.Date;

/**
 * 按分类记录 trace 日志（info/error 两个级别），并可按时间段导出
 */
public interface Trace {

    /**
     * 开始一次 trace，category 为日志分类（即存储目录，如 "uid/im"）
     */
    void startTrace(String tag, String category);

    void info(String msg);

    /**
     * 记录 info，并关联另一个 traceId
     */
    void info(String msg, String otherTraceId);

    void error(String msg);

    void endTrace();

    /**
     * 包装 runnable，使其在执行线程上带有当前的 traceId
     */
    Runnable wrapRunnable(Runnable runnable);

    /**
     * 导出某个用户所有分类在时间段内的日志，level 0-info / 1-error
     */
    void fillAll2OutputStream(String user, OutputStream os, int level, Date start, Date end);

    void fill2OutputStream(OutputStream os, String category, int level, Date start, Date end);
}
