package com.alibaba.wukong.sync;

import android.util.Log;

import com.selrovel.idl.client.BaseRequestHandler;
import com.selrovel.idl.service.ResultError;

import java.util.Map;

/**
 * 经 SyncEngine 发出的请求的处理者: onSuccess when the request is stored for sending,
 * onException when it could not be stored. The server's answer goes to the operation's
 * SyncListener.
 *
 * @param <T> the result type
 */
public abstract class SyncRequestHandler<T> extends BaseRequestHandler<T> {
    private final Map<String, String> mHeaders;

    /**
     * @param headers request headers, also handed back as the result's extras
     */
    public SyncRequestHandler(Map<String, String> headers) {
        mHeaders = headers;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public void onException(String code, String reason) {
        Log.w("WKSyncLog", "sync request err " + code + " " + reason);
    }

    @Override
    public void caught(ResultError error, Throwable e) {
        if (error != null) {
            onException(error.code, error.reason);
        } else {
            onException(null, e == null ? null : e.getMessage());
        }
    }
}
