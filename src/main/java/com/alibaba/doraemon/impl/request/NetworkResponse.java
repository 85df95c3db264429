/*
 * Holds the outcome of one request in final fields set once by the constructor: HTTP status, a
 * success flag, the pooled in-memory body, an error code and the response headers. The headers map
 * and the body buffer are stored as passed.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.image.memory.PooledByteBuffer;

import java.util.Map;

public class NetworkResponse {

    public final int statusCode;
    public final boolean isSuccess;
    /** 内存中的响应内容，内容存入 CacheClient 时为 null */
    public final PooledByteBuffer data;
    /** BasicNetwork.Content 中的错误码 */
    public final int errorCode;
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, boolean isSuccess, PooledByteBuffer data, int errorCode,
                           Map<String, String> headers) {
        this.statusCode = statusCode;
        this.isSuccess = isSuccess;
        this.data = data;
        this.errorCode = errorCode;
        this.headers = headers;
    }
}
