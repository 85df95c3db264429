/*
 * Decodes the optional reason with the cast selected by the request's dt header, then calls
 * AuthProvider.onKickout, which clears the login and broadcasts KICKOUT only when someone was
 * logged in.
 */
package com.alibaba.wukong.auth;

import android.util.Log;

import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

/**
 * 被踢下线的推送 (/push/kickout): 载荷是原因, 先应答再登出
 */
public class KickoutPushHandler implements Receive<Request, Response> {
    private static final String TAG = "WKAuthLog";

    private final AuthProvider mAuthProvider;

    public KickoutPushHandler(AuthProvider authProvider) {
        mAuthProvider = authProvider;
    }

    @Override
    public void apply(Request request, Callback<Response> callback) {
        String reason = null;
        try {
            if (request.payload() != null) {
                // Any exception while decoding is logged and leaves reason null, so the kickout
                // still goes ahead.
                reason = (String) CastFactory.getCast(request.header("dt")).cast(request.payload(), String.class);
            }
        } catch (Exception e) {
            Log.w(TAG, "kickout payload error", e);
        }
        callback.apply(Response.response(request, Constants.Status.OK).build());
        mAuthProvider.onKickout(reason);
    }
}
