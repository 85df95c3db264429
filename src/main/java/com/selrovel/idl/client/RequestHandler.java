package com.selrovel.idl.client;

import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.Request;

import java.lang.reflect.Type;

/**
 * The last argument of every service method: it shapes the request and gets the answer.
 */
public interface RequestHandler<T> extends RequestContext {

    Object get(String key);

    void setRequestBuilder(Request.Builder builder);

    FilterChain getRequestFilterChain();

    /**
     * The result type T.
     */
    Type getType();

    void onSuccess(T result);

    void caught(ResultError error, Throwable e);
}
