package com.alibaba.wukong.sync;

import java.util.Map;

/**
 * 一条待同步的请求
 *
 */
public class SyncInfo {
    public String operation;
    public String tag;
    public byte[] payload;
    public Map<String, String> headers;
    public long time;
    public Map<String, String> mExtras;
    public int retry;

    public String getOperation() {
        return operation;
    }

    public String getTag() {
        return tag;
    }

    public byte[] getPayload() {
        return payload;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Every stored request waits up to 20 s for its answer.
     */
    public long getTimeout() {
        return 20 * 1000;
    }

    public int getRetry() {
        return retry;
    }

    /**
     * @return the retry count after the increment
     */
    public int incrementRetry() {
        return ++retry;
    }
}
