package com.bravirel.publish.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class CheckVerTest {

    private HttpServer server;

    @After
    public void stop() {
        // Stops with no grace delay and removes the property, so a later test never sees this
        // test's port.
        server.stop(0);
        System.clearProperty("cover.vendor.base");
    }

    @Test
    public void newerServerVersionOffersTheApkAndInstallsIt() throws Exception {
        // Port 0 lets the operating system pick a free port; the real one is read back from
        // getAddress to build the base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                byte[] out = path.equals("/app/common/version/passenger")
                        ? ("{\"code\":200,\"data\":{\"version\":99,\"url\":\"" + base + "/uto.apk\"}}").getBytes("UTF-8")
                        : "APKBYTES".getBytes("UTF-8");
                // Status is 200 for the version path and any .apk path and 404 otherwise. The body
                // is always written, so a 404 still carries the APKBYTES body.
                ex.sendResponseHeaders(path.endsWith(".apk") || path.endsWith("passenger") ? 200 : 404, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        System.setProperty("cover.vendor.base", base);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        CheckVer.getInstace().checkVerStart(activity, CheckVer.UTO_PASSENGER);
        AlertDialog dialog = null;
        // Gives the dialog about five seconds at most: 500 rounds of a 10 ms sleep.
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        assertEquals("发现有新版本", shadowOf(dialog).getMessage().toString());

        // Pressing the positive button starts the download. The install intent must then point at
        // uto2.apk in the app's external files directory, not at the server's file name uto.apk.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = null;
        for (int i = 0; i < 500 && install == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath() + "/uto2.apk", install.getData().getPath());
    }
}
