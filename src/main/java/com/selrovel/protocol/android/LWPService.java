/*
 * Hosts the engine in its own service process and links it to the app over the IAidlService
 * binder. Bundles from the app are decoded: requests are asked of the engine with the bundle's
 * retry flag and their responses go back through the notifier, while responses answer server
 * requests parked in pushes by message id. Server requests caught by the catch-all subscription
 * are parked in pushes and forwarded to the app the same way. Losing the notifier fails every
 * parked server request with NOT_FOUND.
 */
package com.selrovel.protocol.android;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.selrovel.protocol.LwpEngine;
import com.selrovel.protocol.LwpManager;
import com.selrovel.protocol.NotifierService;
import com.selrovel.protocol.IAidlService;
import com.selrovel.protocol.core.BundleCodec;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the engine in its own process. Requests from the app are asked here and answered through
 * the app's notifier; server requests with no handler here go to the app the same way.
 */
public class LWPService extends Service {

    private volatile NotifierService notifier;
    /**
     * Callbacks of server requests forwarded to the app, keyed by request id until the app's
     * response or a notifier failure removes them.
     */
    private final Map<String, Callback<Response>> pushes = new ConcurrentHashMap<String, Callback<Response>>();

    private final IAidlService.Stub binder = new IAidlService.Stub() {
        @Override
        public void setNotifier(NotifierService n) {
            // Set by the app after binding; until then, server requests are answered NOT_FOUND and
            // responses to the app's requests are dropped in notifyApp.
            notifier = n;
        }

        @Override
        public void send(Bundle bundle) {
            Message message = BundleCodec.decode(bundle);
            if (message instanceof Request) {
                // When the bundle has no retry flag it defaults to retrying, the same default
                // LWP.ask uses.
                LWP.ask((Request) message, new Reply<Response>() {
                    @Override
                    public void on(Response response) {
                        notifyApp(response);
                    }
                }, bundle.getBoolean("retry", true));
            } else {
                // Anything that is not a Request is taken as the app's answer to a forwarded
                // server request; a missing or unknown id is ignored, and remove turns a duplicate
                // answer into a no-op.
                Callback<Response> cb = message.getId() == null ? null : pushes.remove(message.getId());
                if (cb != null) {
                    cb.apply((Response) message);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LwpManager.getInstance().init(getApplication(), this, getClass());
        LWP.subscribe("/.*", new Receive<Request, Response>() {
            @Override
            public void apply(Request request, Callback<Response> callback) {
                if (notifier == null) {
                    callback.apply(Response.response(request, Constants.Status.NOT_FOUND).build());
                    return;
                }
                // The callback is stored before notifyApp, so a notifier failure inside notifyApp
                // also fails this request through failPushes.
                pushes.put(request.getId(), callback);
                notifyApp(request);
            }
        });
    }

    private void notifyApp(Message message) {
        NotifierService n = notifier;
        if (n != null) {
            try {
                n.onReceive(LWP.Action.MESSAGE.name(), BundleCodec.encode(message));
            } catch (RemoteException e) {
                // Clearing the notifier makes later server requests get NOT_FOUND at once, instead
                // of waiting for an app that cannot answer.
                notifier = null;
                failPushes();
            }
        }
    }

    private void failPushes() {
        // Each id is removed before its callback runs, and a null from remove means the app's
        // answer already took it, so no callback runs twice.
        for (String id : pushes.keySet()) {
            Callback<Response> cb = pushes.remove(id);
            if (cb != null) {
                cb.apply(Response.response(new MessageID(id), Constants.Status.NOT_FOUND.code).build());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LwpEngine engine = LwpManager.getInstance().getEngine();
        // An intent with LwpManager.keepAliveAction sends one heartbeat whose result is not
        // awaited; other intents, or a null one, only keep the service started.
        if (intent != null && LwpManager.keepAliveAction.equals(intent.getAction()) && engine != null) {
            engine.heartbeat(null);
        }
        // START_STICKY has the system restart the service after it is killed and pass a null
        // intent, which is why the check above tests for null.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
