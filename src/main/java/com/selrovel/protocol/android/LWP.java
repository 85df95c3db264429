package com.selrovel.protocol.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.selrovel.protocol.LwpEngine;
import com.selrovel.protocol.LwpManager;
import com.selrovel.protocol.android.agent.RemoteAgent;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.push.PushDispatch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry of the LWP SDK. In-process (initialize, initializeWithoutService) the engine runs here;
 * with initializeProcessor it runs in LWPService and requests go through the RemoteAgent.
 */
public class LWP {

    /**
     * True when the engine runs in the other process.
     */
    public static volatile boolean remote = false;

    private static volatile RemoteAgent agent;
    private static final List<NetworkListener> networkListeners = new CopyOnWriteArrayList<NetworkListener>();

    public enum Action {
        MESSAGE, TOKEN_INVALID, TOKEN_REQUIRED, UNKNOWN;

        public static Action of(String name) {
            try {
                return valueOf(name);
            } catch (Exception e) {
                return UNKNOWN;
            }
        }
    }

    /**
     * Runs the engine in this process with the Extension named by the "lwp.extension" meta-data.
     */
    public static void initialize(Context context) {
        LwpManager.getInstance().init(application(context), context.getApplicationContext(), (Extension) null);
    }

    public static void initializeWithoutService(Context context, Extension extension) {
        LwpManager.getInstance().init(application(context), context.getApplicationContext(), extension);
    }

    /**
     * Starts the app's ReceiveService, which binds LWPService where the engine runs.
     */
    public static void initializeProcessor(Context context, Class<? extends ReceiveService> processor) {
        remote = true;
        context.startService(new Intent(context, processor));
    }

    private static Application application(Context context) {
        Context app = context.getApplicationContext();
        return app instanceof Application ? (Application) app : null;
    }

    public static void setAgent(RemoteAgent remoteAgent) {
        agent = remoteAgent;
        remote = remoteAgent != null;
    }

    public static void subscribe(String uri, Receive<Request, Response> receive) {
        PushDispatch.register(uri, receive);
    }

    public static void unSubscribe(String uri) {
        PushDispatch.unRegister(uri);
    }

    /**
     * Sends the request; when the connection drops it is sent again on the next one.
     */
    public static void ask(Request request, Reply<Response> reply) {
        ask(request, reply, true);
    }

    /**
     * Sends the request once; a dropped connection gives NETWORK_BROKEN.
     */
    public static void askOnce(Request request, Reply<Response> reply) {
        ask(request, reply, false);
    }

    static void ask(Request request, Reply<Response> reply, boolean retry) {
        RemoteAgent remoteAgent = agent;
        if (remote && remoteAgent != null) {
            remoteAgent.ask(request, reply, retry);
            return;
        }
        LwpEngine engine = LwpManager.getInstance().getEngine();
        if (engine == null) {
            reply.on(Response.response(request, Constants.Status.NETWORK_BROKEN).build());
        } else {
            engine.ask(request, reply, retry);
        }
    }

    public static void addNetworkListener(NetworkListener listener) {
        networkListeners.add(listener);
    }

    public static void removeNetworkListener(NetworkListener listener) {
        networkListeners.remove(listener);
    }

    public static List<NetworkListener> getNetworkListeners() {
        return networkListeners;
    }
}
