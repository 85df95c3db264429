/*
 * Runs the client side of the LWP link inside the app. It binds to LWPService in the same package
 * and registers a Binder callback, through which the service sends actions back. On construction
 * it builds a RemoteAgent, installs it as the agent for LWP and PushDispatch, loads an optional
 * Extension named in meta-data, then starts the bind. MESSAGE bundles may arrive in chunks, which
 * are gathered in bundleChunkMap until complete. Each message is then decoded and routed: requests
 * go to PushDispatch and everything else goes to the agent as a response. Token actions are
 * forwarded to the Extension when one was loaded.
 */
package com.selrovel.protocol.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.selrovel.protocol.IAidlService;
import com.selrovel.protocol.NotifierService;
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

public class NotifyReceiver {

    /**
     * Binder stub handed to the service once connected. The service calls back into
     * onReceiveFromRemote through it.
     */
    NotifierService notifierService;
    RemoteAgent remoteAgent;
    Context context;
    Extension extension;

    public NotifyReceiver(Context c) {
        this.context = c;
        notifierService = new INotifierServiceImpl();
        remoteAgent = new RemoteAgent();
        extension = getExtension();
        // The agent is registered with LWP and PushDispatch before the bind starts. It only
        // receives its service proxy later, in onServiceConnected.
        LWP.setAgent(remoteAgent);
        PushDispatch.setRemoteAgent(remoteAgent);
        bindService();
    }

    /**
     * Runs on a Binder thread via INotifierServiceImpl. A null or empty action is ignored.
     */
    public void onReceiveFromRemote(final String action, Bundle bundle) {
        if (!TextUtils.isEmpty(action)) {
            LWP.Action realAction = LWP.Action.of(action);
            switch (realAction) {
                case MESSAGE:
                    // A null result means the bundle was not chunked, so it is decoded as
                    // received. Otherwise the reassembled bundle replaces it.
                    BundleCodec.ChunkMessage chunkMessage = receiveBundle(bundle);
                    if (chunkMessage != null) {
                        if (chunkMessage.isIncomplete()) {
                            // 分片未收齐，等待后续分片
                            return;
                        } else {
                            bundle = chunkMessage.bundle;
                        }
                    }
                    Message msg = BundleCodec.decode(bundle);
                    // Any decoded message that is not a Request is cast to Response for the agent.
                    if (msg instanceof Request) {
                        PushDispatch.dispatch((Request)msg);
                    } else {
                        remoteAgent.onResponse((Response) msg);
                    }
                    break;
                case TOKEN_INVALID:
                    // extension is null when no lwp.extension meta-data was set or loading it
                    // failed. In that case the token action is dropped.
                    if (extension != null) {
                        extension.tokenInvalid();
                    }
                    break;
                case TOKEN_REQUIRED:
                    if (extension != null) {
                        extension.tokenRequired();
                    }
                    break;
                // Any other action is ignored here.
                default:
                    break;
            }
        }
    }

    /**
     * 接口的委托类, 接口会运行在一个Binder线程池中.
     */
    class INotifierServiceImpl extends NotifierService.NotifierServiceStub {
        private INotifierServiceImpl() {}

        @Override
        public void onReceive(String action, Bundle param) throws RemoteException {
            onReceiveFromRemote(action, param);
        }
    }

    /**
     * Instantiates the class named by lwp.extension through its public (Context) constructor. A
     * missing key returns null, and so does any exception during lookup, loading or construction.
     */
    private Extension getExtension() {
        try {
            String c = getMetaData("lwp.extension");
            if (c != null) {
                Class<? extends Extension> clazz = (Class<? extends Extension>) Class.forName(c);
                return clazz.getConstructor(Context.class).newInstance(context);
            }
        } catch (Exception e) {
        }
        return null;

    }

    /**
     * Returns null when the key is absent or the package entry is not found.
     */
    private String getMetaData(String key) {
        String value = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = ai.metaData;
            value = b.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return value;
    }

    /**
     * Holds partial messages keyed by bundle-id. An entry lives from the first chunk seen until
     * isIncomplete() reports false.
     */
    Map<String, BundleCodec.ChunkMessage> bundleChunkMap = new HashMap<String, BundleCodec.ChunkMessage>();

    private BundleCodec.ChunkMessage receiveBundle(Bundle bundle) {
        BundleCodec.ChunkMessage chunkMessage = null;
        // Bundles without bundle-id are not chunked and make this method return null.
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
            // Only the chunk carrying bundle-total supplies the bundle kept for decoding, along
            // with the total. Its extras, apart from payload, are what decode later sees.
            if (bundle.containsKey("bundle-total")) {
                final int total = bundle.getInt("bundle-total");
                chunkMessage.bundle = bundle;
                chunkMessage.total = total;
            }
            // Completion is judged only by isIncomplete() after each addChunk. Until it reports
            // false, the caller returns and waits for more chunks.
            chunkMessage.addChunk(seq, payload);
            if (!chunkMessage.isIncomplete()) {
                bundleChunkMap.remove(bid);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Payloads are concatenated in the order the chunks list holds them. The joined
                // bytes then overwrite payload in the kept bundle.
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
                    // The agent gets the proxy before setNotifier runs, so it keeps the service
                    // even if registering the callback throws RemoteException.
                    remoteAgent.setService(IAidlService.Stub.asInterface(localBinder));
                    try {
                        // Registering notifierService is what lets the service deliver actions
                        // back through onReceive.
                        IAidlService.Stub.asInterface(localBinder).setNotifier(notifierService);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Log.d("lwp", String.format("disconnected to %s %s", componentName.getClassName(), componentName.getPackageName()));
                    // Clears the proxy held by the agent when the connection to LWPService drops.
                    remoteAgent.setService((IAidlService) null);
                }
            };


    private void bindService() {
        ComponentName componentName = new ComponentName(context.getPackageName(), LWPService.class.getName());
        Intent intent = new Intent();
        intent.setComponent(componentName);
        // A true result only means the bind request was accepted. The proxy arrives later in
        // onServiceConnected, and a failure is only logged, with no retry.
        boolean r = context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        if (r) {
            Log.w("lwp", "[Processor] bind success");
        } else {
            Log.e("lwp", "[Processor] bind failed");
        }
    }

}
