/*
 * Checks that a trace id set on the sending thread before a local broadcast reaches the receiver,
 * even though delivery happens later from the main looper. The test installs the broadcast hook
 * and registers a receiver that records its thread's trace id. It then sets the id, sends, and
 * clears the id before running the looper, so the receiver can see "t-1" only if the hook carried
 * the id over from send time.
 */
package com.alibaba.doraemon.impl.trace.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.trace.TraceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastInterceptTest {

    @Test
    public void traceIdSetBeforeLocalBroadcastIsSeenByReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        Doraemon.init(app);
        BroadcastIntercept.intercept(app);
        final List<String> seen = new ArrayList<String>();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(TraceId.getThreadTraceId());
            }
        }, new IntentFilter("trace.test"));

        TraceId.setThreadTraceId("t-1");
        manager.sendBroadcast(new Intent("trace.test"));
        TraceId.setThreadTraceId(null);
        // LocalBroadcastManager delivers through a handler on the main looper, so nothing reaches
        // the receiver until this idle runs the queued work.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, seen.size());
        assertEquals("t-1", seen.get(0));
        // the id is released on the delivering thread once the pending broadcasts ran
        assertNull(TraceId.getThreadTraceId());
    }
}
