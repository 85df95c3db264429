/*
 * Stores the attempt count and the per-attempt timeout in milliseconds exactly as given; neither
 * value is checked.
 */
package com.alibaba.doraemon.request;

/**
 * 请求的尝试次数（含第一次）及每次的超时时间
 */
public class RetryPolicy {

    private final int mRetryCount;
    private final int mTimeoutMs;

    public RetryPolicy(int retryCount, int timeoutMs) {
        mRetryCount = retryCount;
        mTimeoutMs = timeoutMs;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public int getTimeoutMs() {
        return mTimeoutMs;
    }
}
