/*
 * Base for RPC callbacks that turn a raw response of type T into a value of type V for a Callback
 * listener. Every request first passes PackRequestFilter; with a positive local timeout, a second
 * filter arms a main-thread timer when filtering runs. Success, server errors and the timer each
 * end in onSuccess or onException. Both of those cancel the timer, log and trace the URL, then
 * notify the listener.
 */
package com.alibaba.wukong.base;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.auth.PackRequestFilter;
import com.selrovel.idl.client.BaseRequestHandler;
import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;
import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;

public abstract class RPCRequestHandler<T, V> extends BaseRequestHandler<T> {
    /**
     * Shared by all handlers and bound to the main looper, so timeout callbacks run on the main
     * thread.
     */
    protected static Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected String mid;
    protected Callback<V> mListener;
    private Runnable mRunnable; // local timeout check

    public RPCRequestHandler(Callback<V> listener) {
        // A timeout of 0 adds no timer filter.
        this(listener, 0);
    }

    public RPCRequestHandler(final Callback<V> listener, final long localTimeout) {
        mListener = listener;

        // auth token add
        addBeforeFiler(PackRequestFilter.getInstance());

        if (localTimeout > 0) {
            // local timeout
            addBeforeFiler(new RequestFilter() {
                @Override
                public void filter(RequestContext context) {
                    // The timer starts when the request is filtered, not at construction; with
                    // 5000, onException gets 408 and REQUEST_TIMEOUT_ERR 5 s after that point
                    // unless a result removes the runnable first.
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

    /**
     * Called only on success and only when a listener exists; its result is passed straight to the
     * listener's onSuccess.
     */
    public abstract V convertDo(T t);

    public void onException(String errorCode, String reason) {

        mMainHandler.removeCallbacks(mRunnable);

        String url = getUrl();
        Log.w("WKLog", "rpc err " + url + " " + errorCode + " " + reason);

        TraceUtils.errorOnce(
                "[TAG] Rpc err",
                "[RPC] err " + url + " " + errorCode + " " + reason,
                "base"
        );

        if (mListener != null) {
            mListener.onException(errorCode, reason);
        }
    }

    @Override
    public void onSuccess(T t) {
        
        mMainHandler.removeCallbacks(mRunnable);

        String url = getUrl();
        Log.v("WKLog", "rpc succ " + url);

        TraceUtils.infoOnce(
                "[TAG] Rpc succ",
                "[RPC] succ " + url,
                "base"
        );

        if (mListener != null) {
            mListener.onSuccess(convertDo(t));
        }
    }

    @Override
    public void caught(ResultError resultError, Throwable throwable) {
        if (resultError != null) {
            onException(resultError.code, resultError.reason);
        } else {
            // A failure without a ResultError reaches the listener with a null code and reason.
            onException(null, null);
        }
    }

    public String getMid() {
        // A null or empty mid makes the first call generate an id and also store it as the
        // request's "mid" parameter; later calls return the same id.
        if (TextUtils.isEmpty(mid)) {
            mid = MessageID.genMid();
            put("mid", mid);
        }
        return mid;
    }

    public String getUrl() {
        Request.Builder b = getRequestBuilder();
        // Null before a request builder exists, so logs and traces then show null as the URL.
        return b != null ? b.url() : null;
    }
}
