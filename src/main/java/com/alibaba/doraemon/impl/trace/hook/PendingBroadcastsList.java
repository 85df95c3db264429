/*
 * ArrayList that stands in for a manager's pending-broadcast queue. Each add reads the record's
 * intent and receivers by reflection, stamps the intent with the current thread's trace id, and
 * counts a transfer reference for it. The record's receivers are swapped for a ReceiversList bound
 * to that intent before the record is stored.
 */
package com.alibaba.doraemon.impl.trace.hook;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.trace.TraceId;
import com.alibaba.doraemon.impl.trace.TraceIdReference;
import com.alibaba.doraemon.utils.ReflectUtils;

import java.util.ArrayList;

public class PendingBroadcastsList extends ArrayList {

    private static final String TAG = "PendingBroadcastsList";

    @Override
    public boolean add(Object object) {
        try {
            // Reflection failures are logged and swallowed, so the record is still queued, just
            // without tracing.
            Intent intent = (Intent) ReflectUtils.getProperty(object, "intent");

            String splitTraceId = TraceId.getThreadTraceId();
            if (!TextUtils.isEmpty(splitTraceId)) {
                // 传递TraceId
                intent.putExtra("com.alibaba.doraemon.TRACEID", splitTraceId);
                TraceIdReference seTraceIdReference = TraceId.getTraceIdRef(splitTraceId, "p");
                // Counted up here under tag "p"; HandlerProxy counts it down after the pending
                // broadcasts run.
                seTraceIdReference.incTransferRef();
            }

            ArrayList receivers = (ArrayList) ReflectUtils.getProperty(object, "receivers");
            // The type check keeps a record that is added again from being wrapped a second time.
            if (!(receivers instanceof ReceiversList)) {
                ReceiversList newReceiversList = new ReceiversList(intent);
                newReceiversList.addAll(receivers);
                ReflectUtils.setProperty(object, "receivers", newReceiversList);
            }

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            DoraemonLog.d(TAG, e.getMessage() + "");

        } catch (IllegalAccessException e) {
            e.printStackTrace();
            DoraemonLog.d(TAG, e.getMessage() + "");
        }

        return super.add(object);
    }
}
