/*
 * Keeps a reply for each outgoing request id in pending, sends the encoded request with its retry
 * flag to the bound service, and hands each returning response to the reply stored under its id.
 * Without a bound service, or when the binder call fails, the reply gets NETWORK_BROKEN at once.
 * sendResponse carries the app's answers to server requests the other way.
 */
package com.selrovel.protocol.android.agent;

import android.os.Bundle;
import android.os.RemoteException;

import com.selrovel.protocol.IAidlService;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.BundleCodec;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app process's side of LWPService: sends requests and push responses over the binder and
 * matches the responses that come back by message id.
 */
public class RemoteAgent {

    private volatile IAidlService service;
    private final Map<String, Reply<Response>> pending = new ConcurrentHashMap<String, Reply<Response>>();

    public void setService(IAidlService service) {
        this.service = service;
    }

    /**
     * retry travels as the bundle's "retry" flag, so LWPService asks the engine the same way.
     */
    public void ask(Request request, Reply<Response> reply, boolean retry) {
        if (request.getId() == null) {
            // An id is needed as the pending key and to match the response, so one is assigned
            // when missing.
            request.setMessageID(MessageID.newMid());
        }
        IAidlService s = service;
        if (s != null) {
            // The reply is stored before sending, so a response that comes back quickly already
            // finds it.
            pending.put(request.getId(), reply);
            try {
                Bundle bundle = BundleCodec.encode(request);
                bundle.putBoolean("retry", retry);
                s.send(bundle);
                return;
            } catch (RemoteException e) {
                // Removing the entry when sending fails keeps a later stray response from calling
                // the reply as well as the NETWORK_BROKEN below.
                pending.remove(request.getId());
            }
        }
        reply.on(Response.response(request, Constants.Status.NETWORK_BROKEN).build());
    }

    public void onResponse(Response response) {
        Reply<Response> reply = response.getId() == null ? null : pending.remove(response.getId());
        if (reply != null) {
            reply.on(response);
        }
    }

    public void sendResponse(Response response) {
        IAidlService s = service;
        if (s != null) {
            try {
                s.send(BundleCodec.encode(response));
            } catch (RemoteException e) {
            }
        }
    }
}
