/*
 * Tests how ScheduleEngine picks the server URI: by a route lookup at the "lwp.vipServer" address,
 * from a "lwp.fixedServer" property, or from the "lwp.defaultServer" fallback. tearDown clears
 * both extra properties so that no route leaks into the next test.
 */
package com.selrovel.protocol.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrovel.protocol.android.TestExtension;
import com.selrovel.protocol.thread.DefaultIoExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;

import standin.im.ImServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleEngineTest {

    private ImServer server;

    @Before
    public void setUp() throws Exception {
        server = TestExtension.startServer();
    }

    @After
    public void tearDown() {
        TestExtension.stopServer(server);
        System.clearProperty("lwp.fixedServer");
        System.clearProperty("lwp.defaultServer");
    }

    private static int freePort() throws Exception {
        // Binds an ephemeral port and closes it again, giving a port nothing listens on, which
        // serves as a dead node or a failing lookup.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    @Test
    public void routeComesFromTheLookupAndMovesPastAFailedNode() throws Exception {
        // The first route is dead, so the client must move on to the second. A single lookup shows
        // it did so without asking again.
        server.setRoutes(Arrays.asList("lws://127.0.0.1:" + freePort(), server.lwsUri()));

        assertTrue(TestExtension.connect(RuntimeEnvironment.getApplication(), new TestExtension("t1")));
        assertTrue(server.isOnline("1001"));
        assertEquals(1, server.lookups());
    }

    @Test
    public void fixedUriWinsAndDefaultUriServesWhenTheLookupFails() throws Exception {
        // The lookup address is a closed port, so the lookup fails and the default URI is
        // returned.
        System.setProperty("lwp.vipServer", "http://127.0.0.1:" + freePort());
        System.setProperty("lwp.defaultServer", server.lwsUri());
        ScheduleEngine schedule = new ScheduleEngine(new DefaultIoExecutor(), new TestExtension("t1"));
        assertEquals(URI.create(server.lwsUri()), schedule.nextRoute());

        // Once the fixed URI is set, the same engine returns it ahead of the default.
        System.setProperty("lwp.fixedServer", "lws://127.0.0.1:7");
        assertEquals(URI.create("lws://127.0.0.1:7"), schedule.nextRoute());
    }
}
