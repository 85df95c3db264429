/*
 * Request filter that sets a per-request timeout on the builder; a value of zero or less falls
 * back to the 20000 default.
 */
package com.alibaba.wukong.im.base;

import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;

/**
 * filter to control request timeout
 */

public class RequestTimeoutFilter implements RequestFilter {
    private long mTimeout = RequestBeforeFilter.DEFAULT_TIMEOUT;

    public RequestTimeoutFilter(long timeout) {
        if (timeout > 0) {
            mTimeout = timeout;
        }
    }

    @Override
    public void filter(RequestContext context) {
        context.getRequestBuilder().timeout(mTimeout);
    }
}
