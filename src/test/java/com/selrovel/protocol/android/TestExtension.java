package com.selrovel.protocol.android;

import android.content.Context;

import com.selrovel.protocol.LwpManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.im.ImServer;

/**
 * Extension of the tests: a fixed token, and the token events it gets. The server address comes
 * from the "lwp.vipServer" property the tests set to the stand-in.
 */
public class TestExtension extends Extension {

    private final String token;
    public final List<String> events = new CopyOnWriteArrayList<String>();

    public TestExtension(String token) {
        this.token = token;
    }

    @Override
    public String vhost() {
        return "WK";
    }

    @Override
    public String token() {
        return token;
    }

    @Override
    public void tokenRequired() {
        events.add("required");
    }

    @Override
    public void tokenInvalid() {
        events.add("invalid");
    }

    @Override
    public void tokenAuthResult(AuthResult result) {
        events.add("auth " + result.code);
    }

    @Override
    public List<String> noAuthUris() {
        return Arrays.asList("/r/Calc/login");
    }

    /**
     * Starts LWP in this process; true once the connection has authenticated (5 s at most).
     */
    public static boolean connect(Context context, Extension extension) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        NetworkListener listener = new NetworkListener.NetworkListenerAdapter() {
            @Override
            public void onConnected() {
                latch.countDown();
            }
        };
        LWP.addNetworkListener(listener);
        try {
            LWP.initializeWithoutService(context, extension);
            return latch.await(5, TimeUnit.SECONDS);
        } finally {
            LWP.removeNetworkListener(listener);
        }
    }

    /**
     * The IM stand-in on any free ports, token "t1" being user 1001, its route lookup set as
     * "lwp.vipServer"; handlers may be registered on it before the client connects.
     */
    public static ImServer startServer() throws IOException {
        ImServer server = new ImServer(0, 0);
        server.addToken("t1", "1001");
        server.start();
        System.setProperty("lwp.vipServer", server.httpUri());
        return server;
    }

    /** Stops LWP in this process and the server of startServer(). */
    public static void stopServer(ImServer server) {
        LwpManager.getInstance().destroy();
        server.stop();
        System.clearProperty("lwp.vipServer");
    }
}
