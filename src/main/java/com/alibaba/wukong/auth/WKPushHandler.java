/*
 * Handles business pushes. Constructing an instance subscribes it to "/push/wk". apply first
 * answers each request with OK, then hands the request's "topic" header and raw payload to every
 * listener in PushListeners. Nothing is decoded or checked here, so listeners see the payload as
 * received.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.push.WKPushListener;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

/**
 * 业务推送 (/push/wk): 头 "topic" 和载荷交给 WKPushListener
 */
public class WKPushHandler implements Receive<Request, Response> {

    public WKPushHandler() {
        LWP.subscribe("/push/wk", this);
    }

    @Override
    public void apply(Request request, Callback<Response> callback) {
        callback.apply(Response.response(request, Constants.Status.OK).build());
        for (WKPushListener listener : PushListeners.sPushListeners) {
            listener.onPush(request.header("topic"), request.payload());
        }
    }
}
