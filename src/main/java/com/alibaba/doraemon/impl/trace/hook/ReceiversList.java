/*
 * ArrayList bound to one broadcast's intent: each get puts the intent's trace id on the calling
 * thread before returning the element, so receivers fetched by index run under that id.
 */
package com.alibaba.doraemon.impl.trace.hook;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.doraemon.impl.trace.TraceId;

import java.util.ArrayList;

public class ReceiversList extends ArrayList {

    private static final String TAG = "ReceiversList";

    private Intent mIntent;

    public ReceiversList(Intent intent) {
        mIntent = intent;
    }

    @Override
    public Object get(int index) {
        String splitTraceId = mIntent.getStringExtra("com.alibaba.doraemon.TRACEID");
        if (!TextUtils.isEmpty(splitTraceId)) {
            // 重设TraceId
            TraceId.setThreadTraceId(splitTraceId);
        }
        return super.get(index);
    }
}
