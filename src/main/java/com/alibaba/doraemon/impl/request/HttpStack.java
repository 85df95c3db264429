/*
 * Sends one request and returns the raw Apache HttpResponse. When a header name appears in both
 * the request and additionalHeaders, the value from additionalHeaders wins.
 */
package com.alibaba.doraemon.impl.request;

import org.apache.http.HttpResponse;

import java.io.IOException;
import java.util.Map;

/**
 * 发出 http 请求，additionalHeaders 附加在请求自身的头之后
 */
public interface HttpStack {
    HttpResponse performRequest(VolleyRequest<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError;
}
