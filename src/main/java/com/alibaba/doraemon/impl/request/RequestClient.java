/*
 * Static hooks that write one log line under the RequestClient tag for each stage of a request.
 * Start, success, traffic and end lines go to debug level, and failures go to error level.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.DoraemonLog;

/**
 * 请求过程的通知（开始、成功、失败、流量、结束），记入日志
 */
public class RequestClient {

    private static final String TAG = "RequestClient";

    public static void notifyRequestStart(String url, String tag) {
        DoraemonLog.d(TAG, "start " + url + " [" + tag + "]");
    }

    /**
     * The tag argument appears only in the start line; the success, failure, traffic and end lines
     * leave it out.
     */
    public static void notifyResultSuccess(int size, int cost, String url, String tag) {
        DoraemonLog.d(TAG, "success " + url + " size=" + size + " cost=" + cost + "ms");
    }

    public static void notifyResultFailed(int code, int cost, String url, String tag, String msg) {
        DoraemonLog.e(TAG, "failed " + url + " code=" + code + " cost=" + cost + "ms " + msg);
    }

    public static void notifyTrafficState(long sent, long received, String url, String tag) {
        DoraemonLog.d(TAG, "traffic " + url + " sent=" + sent + " received=" + received);
    }

    public static void notifyRequestEnd(String url, String tag) {
        DoraemonLog.d(TAG, "end " + url);
    }
}
