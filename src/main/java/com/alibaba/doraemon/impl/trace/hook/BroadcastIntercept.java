/*
 * Carries the calling thread's trace id through LocalBroadcastManager delivery by swapping two of
 * its private fields through reflection. The pending-broadcast list becomes a
 * PendingBroadcastsList, which stamps each queued intent with the current trace id and takes a
 * transfer reference. The handler becomes a HandlerProxy, which runs the real handler and then
 * releases that reference. intercept has to run before broadcasts are sent, or earlier records
 * never pass through the replacement list.
 */
package com.alibaba.doraemon.impl.trace.hook;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.trace.TraceId;
import com.alibaba.doraemon.impl.trace.TraceIdReference;
import com.alibaba.doraemon.utils.ReflectUtils;

import java.util.ArrayList;

public class BroadcastIntercept {

    private static final String TAG = "BroadcastIntercept";

    public static void intercept(Context context) {

        injectLocalBroadcastHandler(context);
    }

    /**
     *
     * mPendingBroadcasts: ArrayList<BroadcastRecord> ==> PendingBroadcastsList
     * mHandler: Handler ==> HandlerProxy
     *
     * @param context
     */
    private static void injectLocalBroadcastHandler(Context context) {
        try {
            // Records already queued are copied into the replacement list, so nothing pending is
            // lost when the field is overwritten.
            ArrayList mPendingBroadcasts = (ArrayList) ReflectUtils.getProperty(
                    LocalBroadcastManager.getInstance(context), "mPendingBroadcasts");
            PendingBroadcastsList newPendingList = new PendingBroadcastsList();
            newPendingList.addAll(mPendingBroadcasts);
            ReflectUtils.setProperty(LocalBroadcastManager.getInstance(context),
                    "mPendingBroadcasts", newPendingList);

            Handler handler = (Handler) ReflectUtils.getProperty(
                    LocalBroadcastManager.getInstance(context), "mHandler");
            // The proxy is built on the real handler's looper, so messages sent to the replaced
            // field are still handled on the same thread as before.
            HandlerProxy proxy = new HandlerProxy(handler);
            ReflectUtils.setProperty(LocalBroadcastManager.getInstance(context), "mHandler",
                    proxy);
        } catch (NoSuchFieldException e) {
            // A missing or inaccessible field is only printed; whichever swaps completed before
            // the exception stay in place and the rest of the manager is left as it was.
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handler installed in place of the manager's own: each message is handed to the wrapped
     * handler through dispatchMessage, and after a pending-broadcast run the thread's trace id is
     * released.
     */
    static class HandlerProxy extends Handler {

        /**
         * Message code this proxy treats as a pending-broadcast run; only messages with this what
         * value trigger the trace-id cleanup.
         */
        static final int MSG_EXEC_PENDING_BROADCASTS = 1;
        private Handler mRealHandler;

        public HandlerProxy(Handler realHandler) {
            super(realHandler.getLooper());
            mRealHandler = realHandler;

        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (this) {
                if (mRealHandler != null) {
                    // Outside debug mode, exceptions from the real handler are printed and
                    // swallowed so the looper keeps running; in debug mode they propagate.
                    if (Doraemon.MODE_DEBUG != Doraemon.getRunningMode()) {
                        try {
                            mRealHandler.dispatchMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mRealHandler.dispatchMessage(msg);
                    }

                    // By now ReceiversList.get has left the intent's id on this thread; the
                    // reference counted in PendingBroadcastsList.add is decremented and the id
                    // cleared so later messages on this looper don't inherit it.
                    if (msg.what == MSG_EXEC_PENDING_BROADCASTS) {
                        String curTraceId = TraceId.getThreadTraceId();
                        if (!TextUtils.isEmpty(curTraceId)) {
                            TraceIdReference seTraceIdReference = TraceId.getTraceIdRef(
                                    curTraceId, "h");
                            seTraceIdReference.decTransferRef();
                            TraceId.setThreadTraceId(null);
                        }
                    }
                }
            }

        }
    }
}
