/*
 * Tests the LWP client against an ImServer started fresh for each test. It covers connecting and
 * authenticating with a token, holding back requests when no token is set, and what a dropped
 * connection does to requests still in flight. tearDown destroys the client, so each test starts
 * LWP anew.
 */
package com.selrovel.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.android.TestExtension;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.im.ImServer;

@RunWith(RobolectricTestRunner.class)
public class LwpEngineTest {

    private ImServer server;

    @Before
    public void setUp() throws Exception {
        server = TestExtension.startServer();
    }

    @After
    public void tearDown() {
        TestExtension.stopServer(server);
    }

    private Response ask(String uri) throws InterruptedException {
        final BlockingQueue<Response> answers = new LinkedBlockingQueue<Response>();
        LWP.ask(Request.request(uri).timeout(3000).build(), new Reply<Response>() {
            @Override
            public void on(Response response) {
                answers.add(response);
            }
        });
        // Returns null if no Response arrives within 5 s. The 3 s request timeout is shorter, so a
        // timeout reply still arrives in time.
        return answers.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void connectsAndAuthenticatesWithTheToken() throws Exception {
        TestExtension extension = new TestExtension("t1");
        assertTrue(TestExtension.connect(RuntimeEnvironment.getApplication(), extension));
        // Token t1 belongs to user 1001 on the server.
        assertTrue(server.isOnline("1001"));
        // The extension records the auth result code as the event "auth 200".
        assertTrue(extension.events.contains("auth 200"));
        assertEquals(Constants.Status.OK, ask(Constants.HEARTBEAT_URI).status());
    }

    @Test
    public void withoutTokenOnlyNoAuthUrisGoOut() throws Exception {
        server.registerNoAuth("Calc/login", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) {
                return null;
            }
        });
        // With a null token the client has nothing to authenticate with.
        TestExtension extension = new TestExtension(null);
        LWP.initializeWithoutService(RuntimeEnvironment.getApplication(), extension);

        // /r/Calc/login is in the extension's noAuthUris and succeeds. /r/Calc/add is not, so it
        // is answered UNAUTHORIZED and the extension records tokenRequired.
        assertEquals(Constants.Status.OK, ask("/r/Calc/login").status());
        assertEquals(Constants.Status.UNAUTHORIZED, ask("/r/Calc/add").status());
        assertTrue(extension.events.contains("required"));
    }

    @Test
    public void afterADropRetriedRequestsGoOutAgainAndOthersBreak() throws Exception {
        server.register("Calc/slow", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                // The 300 ms delay keeps both calls in flight when the kick comes 100 ms after
                // sending.
                Thread.sleep(300);
                return null;
            }
        });
        assertTrue(TestExtension.connect(RuntimeEnvironment.getApplication(), new TestExtension("t1")));
        final BlockingQueue<Response> retried = new LinkedBlockingQueue<Response>();
        final BlockingQueue<Response> once = new LinkedBlockingQueue<Response>();
        // ask and askOnce differ after a drop: the ask request is sent again once the client
        // reconnects and gets OK, while the askOnce request gets NETWORK_BROKEN.
        LWP.ask(Request.request("/r/Calc/slow").timeout(5000).build(), new Reply<Response>() {
            @Override
            public void on(Response response) {
                retried.add(response);
            }
        });
        LWP.askOnce(Request.request("/r/Calc/slow").timeout(5000).build(), new Reply<Response>() {
            @Override
            public void on(Response response) {
                once.add(response);
            }
        });
        Thread.sleep(100);
        // Kicking user 1001 drops the connection from the server side.
        server.kick("1001");

        assertEquals(Constants.Status.NETWORK_BROKEN, once.poll(5, TimeUnit.SECONDS).status());
        assertEquals(Constants.Status.OK, retried.poll(5, TimeUnit.SECONDS).status());
        // The client has reconnected by itself.
        assertTrue(server.isOnline("1001"));
    }
}
