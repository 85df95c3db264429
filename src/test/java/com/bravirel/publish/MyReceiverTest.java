/*
 * Checks through Robolectric that a connectivity-change broadcast shows a long warning toast only
 * once the active network is gone. The same intent is sent twice. The first send uses the default
 * shadow state, which counts as connected and must leave no toast. The second follows clearing the
 * active network info. The main looper is idled after each send so the registered receiver runs
 * before the toast is read.
 */
package com.bravirel.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    @Test
    public void losingTheNetworkShowsTheWarning() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // connected: no warning
        app.sendBroadcast(change);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        // Null active network info is what must read as no connection. The same intent object is
        // reused, so only the manager's state differs between the two sends.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(change);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("当前没有网络连接", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
