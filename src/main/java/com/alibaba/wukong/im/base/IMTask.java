/*
 * Runs one asynchronous RPC and delivers its outcome to a caller's Callback on the Android main
 * thread. start schedules an executor task that calls onBeforeRpc and passes its value, with an
 * internal callback, to onExecuteRpc, which subclasses implement. Success and failure are wrapped
 * in an RPCResult, optionally passed through onAfterRpc on another executor task, and posted to
 * the main thread by postEvent. The mTimeout flag, guarded by the instance lock, is set after a
 * 408 failure is posted and from then on blocks every later success or failure from reaching the
 * callback.
 */
package com.alibaba.wukong.im.base;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.TraceUtil;

import java.util.concurrent.Executor;

public abstract class IMTask<V, T> {

    /**
     * Shared by all tasks; every listener callback, progress included, runs on the main looper
     * through it.
     */
    private static Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private Callback<? super T> mListener;
    private Executor mExecutor;
    /**
     * When true, results go through onAfterRpc on a fresh executor task instead of being posted
     * from the thread that invoked the RPC callback.
     */
    private boolean mNeedAfterRpc;
    /**
     * Becomes true after the first 408 failure is posted; postEvent then drops all later results
     * for this task.
     */
    private boolean mTimeout = false;

    public IMTask(Callback<? super T> callback, boolean needAfterRpc, Executor executor) {
        mNeedAfterRpc = needAfterRpc;
        mListener = callback;
        mExecutor = executor;
    }

    /**
     * Each call schedules a new RPC run that shares this task's listener and timeout flag, so a
     * 408 in one run also silences results of the others.
     */
    public void start() {
        TraceWrapper iMTaskTraceWrapper = null;
        try {
            // The trace ends in the finally block as soon as the runnable is scheduled, not when
            // it finishes.
            iMTaskTraceWrapper = TraceUtil.startTrace("[TAG] IMTask");
            mExecutor.execute(iMTaskTraceWrapper.wrapRunnable(new Runnable() {

                @Override
                public void run() {
                    Callback<T> rpcCallback = new Callback<T>() {
                        @Override
                        public void onSuccess(final T data) {
                            // With onAfterRpc enabled, the hook runs off the caller's thread, and
                            // the result records mTimeout as it reads when that runnable runs.
                            if (mNeedAfterRpc) {
                                TraceWrapper newTaskTraceWrapper = null;
                                try {
                                    newTaskTraceWrapper = TraceUtil.startTrace("[TAG] IMTask suc");
                                    mExecutor.execute(newTaskTraceWrapper
                                            .wrapRunnable(new Runnable() {
                                                @Override
                                                public void run() {
                                                    RPCResult result = new RPCResult();
                                                    result.mIsSuccess = true;
                                                    result.mRpcResult = data;
                                                    result.mTimeout = mTimeout;
                                                    result = onAfterRpc(result);
                                                    postEvent(result);
                                                }
                                            }));
                                } finally {
                                    TraceUtil.endTrace(newTaskTraceWrapper);
                                }
                            } else {
                                RPCResult result = new RPCResult();
                                result.mIsSuccess = true;
                                result.mRpcResult = data;
                                result.mTimeout = mTimeout;
                                postEvent(result);
                            }
                        }

                        @Override
                        public void onProgress(final T data, final int progress) {
                            // Progress bypasses postEvent, so it still reaches the listener after
                            // a timeout.
                            mMainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onProgress(data, progress);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onException(final String code, final String reason) {
                            if (mNeedAfterRpc) {
                                TraceWrapper newTaskTraceWrapper = null;
                                try {
                                    newTaskTraceWrapper = TraceUtil.startTrace("[TAG] IMTask exp");
                                    mExecutor.execute(newTaskTraceWrapper
                                            .wrapRunnable(new Runnable() {
                                                @Override
                                                public void run() {
                                                    RPCResult result = new RPCResult();
                                                    result.mIsSuccess = false;
                                                    result.mErrCode = code;
                                                    result.mErrDesc = reason;
                                                    result.mTimeout = mTimeout;
                                                    result = onAfterRpc(result);
                                                    // Posting and setting the flag happen under the same
                                                    // lock as postEvent, so the 408 error itself is
                                                    // delivered and only the results that follow it are
                                                    // suppressed.
                                                    synchronized (IMTask.this) {
                                                    postEvent(result);
                                                    // For example, a 408 followed by a late success: the
                                                    // 408 is posted, mTimeout becomes true, and the
                                                    // success is dropped in postEvent.
                                                    if ("408".equals(code)) { // timeout
                                                        mTimeout = true;
                                                    }
                                                    }
                                                }
                                            }));
                                } finally {
                                    TraceUtil.endTrace(newTaskTraceWrapper);
                                }
                            } else {
                                RPCResult result = new RPCResult();
                                result.mIsSuccess = false;
                                result.mErrCode = code;
                                result.mErrDesc = reason;
                                result.mTimeout = mTimeout;
                                synchronized (IMTask.this) {
                                postEvent(result);
                                if ("408".equals(code)) { // timeout
                                    mTimeout = true;
                                }
                                }
                            }
                        }
                    };
                    // onBeforeRpc runs on the executor thread, and its value, null by default, is
                    // passed straight to onExecuteRpc.
                    onExecuteRpc(onBeforeRpc(), rpcCallback);
                }
            }));
        } finally {
            TraceUtil.endTrace(iMTaskTraceWrapper);
        }
    }

    /**
     * Posts only while no 408 has been seen. Each posted EventPoster calls onSuccess or
     * onException on the main thread, and does nothing if the listener is null.
     */
    private synchronized void postEvent(RPCResult result) {
        if (!mTimeout) {
            mMainThreadHandler.post(new EventPoster(result));
        }
    }

    public V onBeforeRpc() {
        return null;
    }

    public abstract void onExecuteRpc(V before, Callback<T> rpcCallback);

    /**
     * The default returns the result unchanged. An override may replace it, and whatever it
     * returns is what postEvent posts.
     */
    public RPCResult onAfterRpc(RPCResult rpcResult) {
        return rpcResult;
    }

    /**
     * mTimeout holds the task flag as read when the result was built, not whether this result
     * itself timed out.
     */
    public class RPCResult {
        public boolean mTimeout;
        public boolean mIsSuccess;
        public String mErrCode;
        public String mErrDesc;
        public T mRpcResult;
    }

    class EventPoster implements Runnable {
        private RPCResult mResult;

        public EventPoster(RPCResult result) {
            mResult = result;
        }

        @Override
        public void run() {
            if (mResult.mIsSuccess) {
                if (mListener != null) {
                    mListener.onSuccess(mResult.mRpcResult);
                }
            } else {
                if (mListener != null) {
                    mListener.onException(mResult.mErrCode, mResult.mErrDesc);
                }
            }
        }
    }
}
