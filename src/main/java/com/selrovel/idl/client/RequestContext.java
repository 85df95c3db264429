package com.selrovel.idl.client;

import com.selrovel.protocol.core.Request;

/**
 * What a RequestFilter sees of a call.
 */
public interface RequestContext {
    Request.Builder getRequestBuilder();
}
