/*
 * Turns calls on service interfaces into stored sync requests. get builds one dynamic proxy per
 * interface. Each call is keyed by an operation URL, and all its arguments except the trailing
 * SyncRequestHandler are packed into a SyncInfo that is queued in SyncTaskExecutor. start must run
 * for an account before requests are sent: it names the account's database in SyncRuntime,
 * installs the connection listener once and starts the executor, while stop clears that name.
 * Results reach the SyncListener registered under the same URL.
 */
package com.alibaba.wukong.sync;

import android.util.Log;

import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.ServiceKeyUtil;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;

import java.lang.reflect.InvocationHandler;
import java.nio.charset.Charset;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * 同步引擎: 经它发出的请求先存进数据库 (SyncDao), 再由 SyncTaskExecutor 依次发送; 连接断开时
 * 留在库里, 连接恢复后再发。结果交给每个操作的 SyncListener。
 */
public class SyncEngine {
    private static final String TAG = "WKSyncLog";

    /**
     * One proxy per service interface, reused by later get calls.
     */
    private static final Map<Class<?>, Object> sServices = new ConcurrentHashMap<Class<?>, Object>();
    /**
     * Set once the network listener is installed, so repeated start calls never add a second
     * listener.
     */
    private static volatile boolean sListening;

    private SyncEngine() {
    }

    /**
     * Starts sync for the account: its stored requests live in md5(openId@domain) + ".db".
     *
     * @param uid openId@domain
     */
    public static void start(String uid) {
        // The hex md5 of the UTF-8 bytes gives each account its own database file; a null uid
        // throws here before any state is set.
        String dbName = Utils.digestToHex(uid.getBytes(Charset.forName("UTF-8")), Utils.ALGORITHM_MD5) + ".db";
        Log.v(TAG, "sync start " + dbName);
        // The name is set before the executor starts, and onConnected checks this same name.
        SyncRuntime.getInstance().setDbName(dbName);
        listenConnection();
        SyncTaskExecutor.getInstance().start();
    }

    public static void stop() {
        Log.v(TAG, "sync stop");
        SyncTaskExecutor.getInstance().stop();
        // With the name cleared, a later reconnect no longer restarts sending.
        SyncRuntime.getInstance().setDbName(null);
    }

    public static void setThreadPool(Executor executor) {
        SyncRuntime.getInstance().setExecutor(executor);
    }

    /**
     * The listener of the results of service's method, e.g. (IDLMessageStatusService.class,
     * "updateToRead") for "/r/IDLMessageStatus/updateToRead".
     */
    @SuppressWarnings("unchecked")
    public static void addSyncListener(Class<?> service, String method, SyncListener<?> listener) {
        // Keyed by the same url() that enqueue stores as the operation, so the listener matches
        // the requests stored for that method.
        SyncTaskExecutor.getInstance().registerListener(url(service, method), (SyncListener<Object>) listener);
    }

    /**
     * The service whose calls are stored and sent through sync. The last argument of each call
     * is a SyncRequestHandler.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(final Class<T> service) {
        Object proxy = sServices.get(service);
        if (proxy == null) {
            proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // equals, hashCode and toString are answered by the handler object itself
                    // instead of being queued.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    // The proxy returns null for every queued call; results come only through the
                    // handler and the registered listener.
                    enqueue(url(service, method.getName()), args);
                    return null;
                }
            });
            sServices.put(service, proxy);
        }
        return (T) proxy;
    }

    private static void enqueue(String url, Object[] args) {
        // The last argument must be the SyncRequestHandler; this cast and the array access are
        // outside the try, so a wrong type or zero arguments throws from the proxy call.
        SyncRequestHandler<?> handler = (SyncRequestHandler<?>) args[args.length - 1];
        handler.setRequestBuilder(Request.request(url));
        try {
            // Every other argument is packed in order; for example, three arguments give a
            // two-element params array.
            Object[] params = new Object[args.length - 1];
            System.arraycopy(args, 0, params, 0, params.length);
            SyncInfo info = new SyncInfo();
            info.operation = url;
            // A fresh message id as the tag keeps operation plus tag unique, even when the same
            // call is repeated.
            info.tag = MessageID.genMid();
            info.payload = CastFactory.getCast("p").cast(params, false);
            info.headers = handler.getHeaders();
            info.mExtras = handler.getHeaders();
            info.time = System.currentTimeMillis();
            // onSuccess here means only that the request was stored, not that the server answered;
            // start is then called so the executor picks the request up.
            if (SyncTaskExecutor.getInstance().enqueue(new SyncTaskExecutor.SyncTask(info))) {
                handler.onSuccess(null);
                SyncTaskExecutor.getInstance().start();
            } else {
                handler.onException("101003", "sync store failed " + url);
            }
        } catch (Exception e) {
            // Packing or storing errors reach the handler as caught(null, e), which
            // SyncRequestHandler turns into onException with the exception message.
            handler.caught(null, e);
        }
    }

    private static String url(Class<?> service, String method) {
        // The URL is PATH_START, then the service domain derived from the simple class name, then
        // PATH_SEP and the method name.
        return ServiceKeyUtil.PATH_START + ServiceKeyUtil.getServiceDomainFromClass(service.getSimpleName())
                + ServiceKeyUtil.PATH_SEP + method;
    }

    /**
     * When the connection is back, the requests stored meanwhile are sent.
     */
    private static synchronized void listenConnection() {
        if (sListening) {
            return;
        }
        sListening = true;
        LWP.addNetworkListener(new NetworkListener.NetworkListenerAdapter() {
            @Override
            public void onConnected() {
                // The listener outlives stop, so sending restarts and resumes only while an
                // account's database name is set.
                if (SyncRuntime.getInstance().getDbName() != null) {
                    SyncTaskExecutor.getInstance().start();
                    SyncTaskExecutor.getInstance().resume();
                }
            }
        });
    }
}
