/*
 * Registers itself in its constructor, so creating an instance is what starts command pushes. Each
 * push is acknowledged first and then handed synchronously to the command listeners kept in
 * PushListeners.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.push.CommandListener;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

/**
 * 命令推送 (/push/command): 头 "cmd" 和载荷交给 CommandListener
 */
public class CommandPushHandler implements Receive<Request, Response> {

    public CommandPushHandler() {
        LWP.subscribe("/push/command", this);
    }

    @Override
    public void apply(Request request, Callback<Response> callback) {
        // The reply goes out before any listener runs, so an exception thrown by a listener cannot
        // hold back the acknowledgement.
        callback.apply(Response.response(request, Constants.Status.OK).build());
        for (CommandListener listener : PushListeners.sCommandListeners) {
            listener.onCommand(request.header("cmd"), request.payload());
        }
    }
}
