/*
 * The Android Service form of the same client side. Instead of a Binder callback, it receives
 * actions as start intents through onStartCommand, and it cannot be bound itself. On creation it
 * builds a RemoteAgent, installs it as the agent for LWP and PushDispatch, loads an optional
 * Extension named by lwp.extension, and binds to LWPService through the application context. It
 * unbinds in onDestroy. MESSAGE intents carry bundles that may be chunked; chunks gather in
 * bundleChunkMap until complete. The bundle is then decoded and sent to PushDispatch if it is a
 * Request, or to the agent as a Response. Token actions go to the Extension when one is present.
 */
package com.selrovel.protocol.android;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.selrovel.protocol.IAidlService;
import com.selrovel.protocol.android.agent.RemoteAgent;
import com.selrovel.protocol.core.BundleCodec;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.push.PushDispatch;
import com.selrovel.protocol.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@TargetApi(8)
public class ReceiveService extends Service {
    /**
     * Created in onCreate and registered with LWP and PushDispatch. It holds the LWPService proxy
     * while the bind is connected.
     */
    RemoteAgent remoteAgent;

    Extension extension;

    @Override
    public void onCreate() {
        super.onCreate();
        remoteAgent = new RemoteAgent();
        extension = getExtension();
        LWP.setAgent(remoteAgent);
        PushDispatch.setRemoteAgent(remoteAgent);
        bindService();
    }

    @Override
    public void onDestroy() {
        try {
            // Unbinds through the application context, the same one bindService() used. The
            // IllegalArgumentException Android throws for a connection that is not registered is
            // ignored.
            getApplicationContext().unbindService(this.serviceConnection);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this service startable only, never bindable.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service without one. The action is
        // then null and nothing is done.
        final String action = intent != null ? intent.getAction() : null;
        if (!TextUtils.isEmpty(action)) {
            LWP.Action realAction = LWP.Action.of(action);
            switch (realAction) {
                case MESSAGE:
                    Bundle bundle = intent.getExtras();
                    BundleCodec.ChunkMessage chunkMessage = receiveBundle(bundle);
                    if (chunkMessage != null) {
                        if (chunkMessage.isIncomplete()) {
                            // Waits for more chunks, still returning the default start result from
                            // Service.
                            return super.onStartCommand(intent, flags, startId);
                        } else {
                            bundle = chunkMessage.bundle;
                        }
                    }
                    // Any decoded message that is not a Request is cast to Response.
                    Message msg = BundleCodec.decode(bundle);
                    if (msg instanceof Request) {
                        PushDispatch.dispatch((Request)msg);
                    } else {
                        remoteAgent.onResponse((Response) msg);
                    }
                    break;
                case TOKEN_INVALID:
                    // The token action is dropped when no Extension was loaded.
                    if (extension != null) extension.tokenInvalid();
                    break;
                case TOKEN_REQUIRED:
                    if (extension != null) extension.tokenRequired();
                    break;
                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Constructs the lwp.extension class with the application context. Missing meta-data or any
     * exception gives null.
     */
    private Extension getExtension() {
        try {
            String c = getMetaData("lwp.extension");
            if (c != null) {
                Class<? extends Extension> clazz = (Class<? extends Extension>) Class.forName(c);
                return clazz.getConstructor(Context.class).newInstance(getApplicationContext());
            }
        } catch (Exception e) {
        }
        return null;

    }

    private String getMetaData(String key) {
        String value = null;
        try {
            // Reads meta-data for the service's own package. NameNotFoundException leaves the
            // value null.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = ai.metaData;
            value = b.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return value;
    }

    /**
     * Chunk state for this service instance, keyed by bundle-id. Partial messages held here are
     * lost if the service is destroyed.
     */
    Map<String, BundleCodec.ChunkMessage> bundleChunkMap = new HashMap<String, BundleCodec.ChunkMessage>();

    private BundleCodec.ChunkMessage receiveBundle(Bundle bundle) {
        BundleCodec.ChunkMessage chunkMessage = null;
        // Unchunked bundles return null, and the caller decodes them as sent.
        if (bundle.containsKey("bundle-id")) {
            //分片接收
            final String bid = bundle.getString("bundle-id");
            final int seq = bundle.getInt("bundle-seq");
            byte[] payload = bundle.getByteArray("payload");
            chunkMessage = bundleChunkMap.get(bid);
            if (chunkMessage == null) {
                chunkMessage = new BundleCodec.ChunkMessage();
                bundleChunkMap.put(bid, chunkMessage);
            }
            // The chunk with bundle-total provides the bundle that is later decoded, along with
            // the total. Other chunks contribute only their payload.
            if (bundle.containsKey("bundle-total")) {
                final int total = bundle.getInt("bundle-total");
                chunkMessage.bundle = bundle;
                chunkMessage.total = total;
            }
            chunkMessage.addChunk(seq, payload);
            // Completion depends on isIncomplete() after each chunk. Once it reports false, the
            // entry leaves the map and the joined bytes replace payload in the kept bundle.
            if (!chunkMessage.isIncomplete()) {
                bundleChunkMap.remove(bid);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Joins payloads in the order of the chunks list.
                for (int i = 0; i < chunkMessage.chunks.size(); i++) {
                    try {
                        out.write(chunkMessage.chunks.get(i));
                    } catch (IOException e) {
                    }
                }
                chunkMessage.bundle.putByteArray("payload", out.toByteArray());
                IOUtils.closeQuietly(out);
            }
        }
        return chunkMessage;
    }

    private ServiceConnection serviceConnection = new
            ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder localBinder) {
                    Log.d("lwp", String.format("connected to %s %s", className.getClassName(), className.getPackageName()));
                    // No notifier is registered here; messages reach this service as start intents
                    // instead.
                    remoteAgent.setService(IAidlService.Stub.asInterface(localBinder));
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Log.d("lwp", String.format("disconnected to %s %s", componentName.getClassName(), componentName.getPackageName()));
                    // Drops the proxy held by the agent when LWPService disconnects.
                    remoteAgent.setService((IAidlService) null);
                }
            };


    private void bindService() {
        ComponentName componentName = new ComponentName(getApplicationContext().getPackageName(), LWPService.class.getName());
        Intent intent = new Intent();
        intent.setComponent(componentName);
        // Binds with the application context, which onDestroy also uses to unbind. The connection
        // itself is delivered later, to serviceConnection.
        boolean r = getApplicationContext().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        if (r) {
            // Only the outcome of the bind request is logged, and nothing retries on failure.
            Log.w("lwp", "[Processor] bind success");
        } else {
            Log.e("lwp", "[Processor] bind failed");
        }
    }
}
