/*
 * Shared filter applied to every handler's requests; it adds a dt header and sets the default
 * timeout of 20000.
 */
package com.alibaba.wukong.im.base;

import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;

/**
 * before filter
 */

public class RequestBeforeFilter implements RequestFilter {

    static final long DEFAULT_TIMEOUT = 20 * 1000;

    private static RequestBeforeFilter sInstance;

    /**
     * Lazily creates the single instance on the first call and returns it on every call after
     * that.
     */
    public static RequestBeforeFilter getBeforeFilter() {
        if (sInstance == null) {
            sInstance = new RequestBeforeFilter();
        }
        return sInstance;
    }

    private RequestBeforeFilter() {
    }

    @Override
    public void filter(RequestContext context) {
        context.getRequestBuilder().header("dt", "p");
        context.getRequestBuilder().timeout(RequestBeforeFilter.DEFAULT_TIMEOUT);
    }
}
