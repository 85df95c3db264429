/*
 * Stateless, so one shared instance serves every request; filter edits the request builder in
 * place.
 */
package com.alibaba.wukong.auth;

import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;

/**
 * 请求的前置过滤器: pack 编码 ("dt: p") 和 20 秒的超时
 */
public class PackRequestFilter implements RequestFilter {

    /**
     * In milliseconds.
     */
    static final long DEFAULT_TIMEOUT = 20 * 1000;

    private static final PackRequestFilter sInstance = new PackRequestFilter();

    public static PackRequestFilter getInstance() {
        return sInstance;
    }

    private PackRequestFilter() {
    }

    @Override
    public void filter(RequestContext context) {
        // The dt header names the payload encoding, and KickoutPushHandler reads the same header
        // on incoming pushes to choose its decoder.
        context.getRequestBuilder().header("dt", "p");
        context.getRequestBuilder().timeout(DEFAULT_TIMEOUT);
    }
}
