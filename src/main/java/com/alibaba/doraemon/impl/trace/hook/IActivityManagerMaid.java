/*
 * Invocation handler for a dynamic proxy that forwards each call to mDelegate after tagging two
 * kinds of call. For broadcastIntent, the caller thread's trace id is copied into the outgoing
 * intent's extras. For registerReceiver, reflection reaches from the receiver argument through its
 * dispatcher, and that object's mActivityThread Handler is replaced with a HandlerReceiverProxy,
 * so delivered broadcasts are posted with the intent's id. The reflected fields are looked up
 * once, then cached in static fields shared by every instance. Calls are serialised on the handler
 * instance.
 */
package com.alibaba.doraemon.impl.trace.hook;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.trace.TraceId;
import com.alibaba.doraemon.impl.trace.TraceIdTransmitter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class IActivityManagerMaid implements InvocationHandler {

    private static final String TAG = "IActivityManagerMaind";

    /**
     * Object every intercepted call is forwarded to; while it is null, each method except equals
     * returns null without being forwarded.
     */
    private Object mDelegate;

    public IActivityManagerMaid(Object delegate) {
        mDelegate = delegate;
    }

    private static Field sInnerReceiver_mDispatcher;
    private static Field sReceiverDispatcher_mActivityThread;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws InvocationTargetException, IllegalAccessException {

        synchronized (this) {
            if ("equals".equals(method.getName())) {
                // equal only to another proxy sharing the same invocation handler
                return Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(proxy).equals(Proxy.getInvocationHandler(args[0]));
            }

            if (mDelegate == null) {
                return null;
            }

            // args[1] is the Intent being broadcast
            if ("broadcastIntent".equals(method.getName())) {
                // Only an Intent in the second argument slot is tagged; otherwise an error is
                // logged and the broadcast still goes out unchanged.
                if (args[1] instanceof Intent) {
                    DoraemonLog.d(TAG, "args[1] is a intent !");
                    Intent intent = (Intent) args[1];
                    String TRACEID = TraceId.getThreadTraceId();

                    // A null or empty thread id adds no extra, so broadcasts sent outside a trace
                    // carry nothing.
                    if (!TextUtils.isEmpty(TRACEID)) {
                        intent.putExtra("com.alibaba.doraemon.TRACEID", TRACEID);
                    }
                } else {
                    DoraemonLog.e(TAG, "args[1] is not a intent !");
                }
            }

            // register a broadcast
            if ("registerReceiver".equals(method.getName())) {

                try {
                    // mInnerReceiver mDispatcher
                    if (null == sInnerReceiver_mDispatcher) {
                        // The third argument is taken as the inner receiver; its mDispatcher field
                        // is resolved from the first receiver's class and reused for all later
                        // registrations.
                        sInnerReceiver_mDispatcher = args[2].getClass()
                                .getDeclaredField("mDispatcher");
                        sInnerReceiver_mDispatcher.setAccessible(true);
                    }

                    // mActivityThread
                    if (null != sInnerReceiver_mDispatcher && null == sReceiverDispatcher_mActivityThread
                            && null != args[2]) {
                        // mDispatcher holds a WeakReference; its referent's class supplies
                        // mActivityThread. If the referent was cleared, get() returns null and the
                        // resulting exception is caught below, so registration still proceeds
                        // untagged.
                        sReceiverDispatcher_mActivityThread = ((WeakReference) sInnerReceiver_mDispatcher
                                .get(args[2])).get().getClass()
                                .getDeclaredField("mActivityThread");
                        sReceiverDispatcher_mActivityThread.setAccessible(true);

                    }

                    if (null != sInnerReceiver_mDispatcher && null != sReceiverDispatcher_mActivityThread
                            && null != args[2]) {

                        // The referent is read again for this registration, and its current
                        // handler is wrapped together with the main looper.
                        Object ActivityThread = ((WeakReference) sInnerReceiver_mDispatcher
                                .get(args[2])).get();
                        Handler rawH = (Handler) sReceiverDispatcher_mActivityThread.get(ActivityThread);
                        sReceiverDispatcher_mActivityThread.set(ActivityThread,
                                new HandlerReceiverProxy(rawH, Looper.getMainLooper()));
                    }
                } catch (Exception e) {
                    DoraemonLog.e("IActivityManagerMaid", "exception==>" + e.getMessage());
                }
            }

            // The delegate receives the same argument array, so the intent extra added above is
            // what actually gets broadcast.
            return method.invoke(mDelegate, args);
        }
    }

    /**
     * Field for mCurIntent, resolved from the first posted runnable's class and shared by every
     * HandlerReceiverProxy.
     */
    private static Field sArgs_mCurIntent;

    /**
     * sendMessageAtTime is overridden because Handler's post and send variants all end there, so
     * every delivery posted to this handler passes through it.
     */
    class HandlerReceiverProxy extends Handler {

        private Handler mRealHandler;

        public HandlerReceiverProxy(Handler realHandler, Looper looper) {
            super(looper);
            mRealHandler = realHandler;
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {

            try {
                // The message's callback is expected to be a runnable that holds the intent being
                // delivered in its mCurIntent field.
                Runnable runnable = msg.getCallback();
                if (null == sArgs_mCurIntent) {
                    sArgs_mCurIntent = runnable.getClass().getDeclaredField("mCurIntent");
                    sArgs_mCurIntent.setAccessible(true);
                }

                if (null != sArgs_mCurIntent) {
                    Intent intent = (Intent) sArgs_mCurIntent.get(runnable);
                    String curTraceId = intent
                            .getStringExtra("com.alibaba.doraemon.TRACEID");

                    // The intent's id is put on the posting thread only while the runnable is
                    // wrapped; the finally block clears it whether posting succeeds or throws.
                    TraceId.setThreadTraceId(curTraceId);
                }

                // With no real handler, the wrapped runnable is queued on this proxy's main looper
                // at the requested time; otherwise it is posted to the real handler straight away,
                // and uptimeMillis is not passed on.
                if (null == mRealHandler) {
                    msg = Message.obtain(mRealHandler,
                            TraceIdTransmitter.wrapRunnable(runnable));
                    return super.sendMessageAtTime(msg, uptimeMillis);
                } else {
                    return mRealHandler.post(TraceIdTransmitter
                            .wrapRunnable(runnable));

                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } finally {
                TraceId.setThreadTraceId(null);
            }

            // Reached only after a reflection exception, so the original message is sent
            // unwrapped.
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

    }
}
