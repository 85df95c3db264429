package com.alibaba.wukong;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.wukong.auth.ConnectionStatus;
import com.alibaba.wukong.auth.PushListeners;
import com.alibaba.wukong.auth.SyncPushListeners;
import com.alibaba.wukong.base.DefaultThreadExecutor;
import com.alibaba.wukong.push.CommandListener;
import com.alibaba.wukong.push.WKPushListener;
import com.alibaba.wukong.push.WKSyncPushListener;
import com.alibaba.wukong.utils.AndroidTools;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.NetworkListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * The WKManager class provides functions to configure the wkcloud service environment before use, as well as something else.
 */
public class WKManager {

    protected static WKConstants.Environment mEnv = WKConstants.Environment.ONLINE;

    /**
     * ConcurrentHashMap lets getWKVersion iterate while setVersion writes. Entry order in its
     * output is not fixed.
     */
    private static final Map<String, Integer> mWKModules = new ConcurrentHashMap<String, Integer>();

    /**
     * Plain HashMap without locking, so fetchers must not be added while other threads read.
     */
    private static final Map<String, DataFetcher> mDataFetchers = new HashMap<String, DataFetcher>();

    private static String mCustomUA = null;

    private static String mAppKey = null;

    private static Executor mExecutor;

    /**
     * Set the wkcloud service environment. Null is ignored.
     * The default is WKConstants.Environment.ONLINE.
     *
     * @param env the environment
     */
    public static void setEnvironment(WKConstants.Environment env) {
        if (env != null) {
            mEnv = env;
        }
    }

    /**
     * Return the environment.
     */
     public static WKConstants.Environment getEnvironment() {
        return mEnv;
    }

    /**
     * Set custom user agent.
     *
     * @param userAgent user agent
     */
    public static void setCustomUserAgent(String userAgent) {
        mCustomUA = userAgent;
    }

    /**
     * Example: release 11, brand "Google", model "Pixel 5", locale en_US, version 2.0, custom "x"
     * gives "Android/11 (Google Pixel 5;en_US) App/2.0 x". Brand and model pass through
     * utf8Encode.
     */
    public static String getUserAgent(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("Android/");
        sb.append(Build.VERSION.RELEASE);
        sb.append(" (");
        sb.append(Utils.utf8Encode(Build.BRAND));
        sb.append(" ");
        sb.append(Utils.utf8Encode(Build.MODEL));
        sb.append(";");
        sb.append(Locale.getDefault().toString());
        sb.append(") App/");
        sb.append(AndroidTools.getVersionName(context));
        // The custom part and its leading space are added only when non-empty.
        if (!TextUtils.isEmpty(mCustomUA)) {
            sb.append(" ").append(mCustomUA);
        }
        return sb.toString();
    }

    /**
     * Register a {@link ConnectionListener} to monitor the connection state, such as connected or disconnected.
     *
     * @param listener the ConnectionListener
     */
    public static void registerConnectionListener(final ConnectionListener listener) {
        LWP.addNetworkListener(new NetworkListener.NetworkListenerAdapter() {

            @Override
            public void onNetworkUnavailable() {
            }

            @Override
            public void onConnectFailed(Exception ex) {
            }

            @Override
            public void onDisconnected(Exception ex) {
                // No disconnect reason is passed on; the listener always receives "". Connect
                // failures and network loss are not reported.
                listener.onDisconnected("");
            }

            @Override
            public void onConnected() {
                listener.onConnected();
            }

            @Override
            public void onRequest(long l, long l2, String s) {
            }

        });
    }

    /**
     * An official library, or a 3rd party developer adds basic information to
     * the {@link WKManager} class.
     *
     * @param key   : The library name.
     * @param value : The version information of library.
     */
    public static void setVersion(String key, int value) {
        // Null or empty keys are ignored. A repeated key overwrites the earlier version.
        if (!TextUtils.isEmpty(key)) {
            mWKModules.put(key, value);
        }
    }

    /**
     * Obtain all libraries and the corresponding version information that are added by
     * using {@link #setVersion(String, int)}.
     */
    public static String getWKVersion() {
        // Example: entries im=3 and auth=1 give "im:3,auth:1" (order may differ). No entries give
        // "".
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Integer> entry : mWKModules.entrySet()) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(entry.getKey()).append(":").append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * The data fetcher interface definition.
     */
    public interface DataFetcher {
        public Object fetch();
    }

    /**
     * Add a data fetcher for common business.
     *
     * @param key     the key name
     * @param fetcher the DataFetcher
     */
    public static void addDataFetcher(String key, DataFetcher fetcher) {
        if (!TextUtils.isEmpty(key) && fetcher != null) {
            mDataFetchers.put(key, fetcher);
        }
    }

    /**
     * Return the common business data.
     *
     * @param key the key name
     */
    public static Object getDataValue(String key) {
        Object value = null;
        if (!TextUtils.isEmpty(key)) {
            DataFetcher fetcher = mDataFetchers.get(key);
            if (fetcher != null) {
                // fetch runs on every lookup; the result is not cached. An unknown or empty key
                // returns null.
                value = fetcher.fetch();
            }
        }
        return value;
    }

    /**
     * Return application key.
     *
     * @param context android context
     */
    public static String getAppKey(Context context) {
        // Metadata is read only while the key is null or empty, so a non-empty setAppKey value
        // wins. A missing metadata entry is read again on the next call.
        if (TextUtils.isEmpty(mAppKey)) {
            mAppKey = AndroidTools.getMetaData(context, "wk.appKey");
        }
        return mAppKey;
    }

    /**
     * Set application key.
     *
     * @param appKey application key
     */
    public static void setAppKey(String appKey) {
        mAppKey = appKey;
    }

    /**
     * Register core module listener.
     *
     * @param listener
     */
    public static void registerListener(WKListener listener) {
        // Only the first matching type in this order is registered. A listener implementing
        // several of these interfaces is not added under the others.
        if (listener instanceof WKPushListener) {
            PushListeners.add((WKPushListener) listener);
        } else if (listener instanceof WKSyncPushListener) {
            SyncPushListeners.add((WKSyncPushListener) listener);
        } else if (listener instanceof CommandListener) {
            PushListeners.add((CommandListener) listener);
        }
    }

    /**
     * Unregister core module listener.
     *
     * @param listener
     */
    public static void unregisterListener(WKListener listener) {
        if (listener instanceof WKPushListener) {
            PushListeners.remove((WKPushListener) listener);
        } else if (listener instanceof WKSyncPushListener) {
            SyncPushListeners.remove((WKSyncPushListener) listener);
        } else if (listener instanceof CommandListener) {
            PushListeners.remove((CommandListener) listener);
        }
    }
    
    /**
     * Set {@link Executor} for the wukong library. It will use default setting
     * if this method is not invoked.
     * 
     * @param executor the Executor object
     */
    public static void setExecutor(Executor executor) {
        // Null is ignored, so once set the executor cannot be reset to the default. A later call
        // replaces it for later getExecutor callers.
        if (executor != null) {
            mExecutor = executor;
        }
    }
    
    /**
     * return the {@link Executor} object which is internal-used by wukong library.
     * The default executor is a DefaultThreadExecutor created with 3 threads.
     * You can customize the Executor object via {@link #setExecutor(Executor)} method.
     * 
     * @return the Executor object.
     */
    public synchronized static Executor getExecutor() {
        // Created lazily under the class lock, so concurrent first calls share one executor.
        if (mExecutor == null) {
            mExecutor = new DefaultThreadExecutor(3);
        }
        return mExecutor;
    }
    
    /**
     * Return whether the connection is OK.
     * 
     * @return true or false
     */
    public synchronized static boolean isConnected() {
        return ConnectionStatus.getInstance().isConnected();
    }
}
