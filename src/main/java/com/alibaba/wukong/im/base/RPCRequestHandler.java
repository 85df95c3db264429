/*
 * Base for typed RPC request handlers that turn a raw result of type T into V with convertDo and
 * report it to a Callback. Every handler gets the shared header and timeout filter, and a positive
 * local timeout adds a second filter that arms a main-thread timer reporting a 408 error. Success
 * and failure both cancel that timer before logging and calling the listener.
 */
package com.alibaba.wukong.im.base;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.TraceUtil;
import com.selrovel.idl.client.BaseRequestHandler;
import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;
import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;

/**
 * the base handler of rpc requests
 * 
 * @param <T>
 * @param <V>
 */
public abstract class RPCRequestHandler<T, V> extends BaseRequestHandler<T> {

    protected Callback<V> mListener;
    protected static Handler mMainHandler = new Handler(Looper.getMainLooper());
    protected String mid;
    private Runnable mRunnable;

    public RPCRequestHandler(Callback<V> listener) {
        this(listener, 0);
    }

    /**
     * A localTimeout of zero or less adds no timer, but the request still gets the default timeout
     * from the shared filter.
     */
    public RPCRequestHandler(Callback<V> listener, long localTimeout) {
        mListener = listener;
        addBeforeFiler(RequestBeforeFilter.getBeforeFilter());
        if (localTimeout > 0) {
            addBeforeFiler(new RequestFilter() {
                @Override
                public void filter(RequestContext context) {
                    // The timer is armed only when this filter runs and is stored so onSuccess and
                    // onException can remove it.
                    mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            onException("408", "REQUEST_TIMEOUT_ERR");
                        }
                    };
                    mMainHandler.postDelayed(mRunnable, localTimeout);
                }
            });
        }
    }

    abstract public V convertDo(T result);

    public void onException(String code, String reason) {
        mMainHandler.removeCallbacks(mRunnable);
        String url = getUrl();
        Log.w("WKLog", "rpc err " + url + " " + code + " " + reason);
        TraceUtil.logError("[TAG] Rpc err",
                "[RPC] " + url + " err " + code + " " + reason);
        if (mListener != null) {
            mListener.onException(code, reason);
        }
    }

    @Override
    public void onSuccess(T result) {
        mMainHandler.removeCallbacks(mRunnable);
        String url = getUrl();
        Log.v("WKLog", "rpc succ " + url);
        TraceUtil.logInfo("[TAG] Rpc succ", "[RPC] succ " + url);
        if (mListener != null) {
            mListener.onSuccess(convertDo(result));
        }
    }

    @Override
    public void caught(ResultError r, Throwable cause) {
        // A missing ResultError is reported with a null code and reason.
        if (r != null) {
            onException(r.code, r.reason);
        } else {
            onException(null, null);
        }
    }

    public String getMid() {
        // Generated once and stored under mid in the request; later calls return the same id.
        if (TextUtils.isEmpty(mid)) {
            mid = MessageID.genMid();
            put("mid", mid);
        }
        return mid;
    }

    public String getUrl() {
        // Null when no request builder exists yet.
        String url = null;
        Request.Builder builder = getRequestBuilder();
        if (builder != null) {
            url = builder.url();
        }
        return url;
    }
}
