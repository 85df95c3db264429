/*
 * Runs BasicNetwork against a local HttpServer that answers "hello world", gives 404 for /missing,
 * and replies 206 with a Content-Range header to Range requests, optionally delaying its first
 * reply. The tests cover plain gets and their cached copy, resuming from cached bytes, a
 * mismatched Content-Range, retry after timeout, retried error statuses and a refused connection.
 * mHits counts every request the server receives, so the tests can check how many attempts were
 * made.
 */
package com.alibaba.doraemon.impl.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.image.memory.PooledByteBufferInputStream;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RetryPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BasicNetworkTest {

    private static final String BODY = "hello world";

    private HttpServer mServer;
    private final AtomicInteger mHits = new AtomicInteger();
    /** requests answered only after this many milliseconds (first hit only) */
    private volatile int mFirstDelayMs = 0;
    /**
     * When set, replaces the computed Content-Range so the server can claim a range other than the
     * one asked for.
     */
    private volatile String mContentRange = null;
    private BasicNetwork mNetwork;

    @Before
    public void setUp() throws IOException {
        Doraemon.init(RuntimeEnvironment.getApplication());
        // Port 0 takes a free port; the cached pool lets a retry be served while the delayed first
        // request still sleeps.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                int hit = mHits.incrementAndGet();
                // Only the very first request is delayed; if the sleep is interrupted, it returns
                // without sending a reply.
                if (hit == 1 && mFirstDelayMs > 0) {
                    try {
                        Thread.sleep(mFirstDelayMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                int status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
                byte[] body = BODY.getBytes();
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (status == 200 && range != null) {
                    // Expects an open-ended "bytes=N-" header: "bytes=6-" gives from 6, header
                    // "bytes 6-10/11" and body "world".
                    int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                    exchange.getResponseHeaders().add("Content-Range", mContentRange != null ? mContentRange
                            : "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                    body = BODY.substring(from).getBytes();
                    status = 206;
                }
                exchange.sendResponseHeaders(status, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        mServer.start();
        mNetwork = new BasicNetwork(new HurlStack(), RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /**
     * attempts and timeoutMs go straight into the request's RetryPolicy.
     */
    private VolleyRequest<Object> request(String path, int attempts, int timeoutMs) {
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
        return new VolleyRequest<Object>(VolleyRequest.GET, new Request(url), new RetryPolicy(attempts, timeoutMs));
    }

    /**
     * Reads the whole stream as one string and always closes it.
     */
    private static String text(InputStream in) throws IOException {
        try {
            return new Scanner(in).useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    @Test
    public void getReturnsBodyAndSavesIt() throws Exception {
        VolleyRequest<Object> request = request("/a.txt", 1, 2000);
        NetworkResponse response = mNetwork.performRequest(request);
        assertTrue(response.isSuccess);
        assertEquals(200, response.statusCode);
        assertEquals(BODY, text(new PooledByteBufferInputStream(response.data)));
        CacheClient cache = CacheClientManager.getInstance().getDefaultCacheClient();
        assertEquals(BODY, text(new FileInputStream(cache.onReadData(request.getRequest()).getResponseBody())));
    }

    @Test
    public void rangedGetResumesAfterCachedBytes() throws Exception {
        VolleyRequest<Object> request = request("/b.txt", 1, 2000);
        request.setSurpportRange(true);
        CacheClient cache = CacheClientManager.getInstance().getDefaultCacheClient();
        // Seeds the cache with the first 6 bytes, so the ranged request asks for "bytes=6-".
        cache.onSaveData(request.getRequest(), new ByteArrayInputStream("hello ".getBytes()), 6, "{}".getBytes());

        NetworkResponse response = mNetwork.performRequest(request);
        assertEquals(206, response.statusCode);
        assertEquals("world", text(new PooledByteBufferInputStream(response.data)));
        // The server sent 5 bytes, yet the header is expected to report the full 11, and the
        // cached file to hold the whole body afterwards.
        assertEquals("11", response.headers.get("content-length"));
        assertEquals(BODY, text(new FileInputStream(cache.onReadData(request.getRequest()).getResponseBody())));
    }

    @Test
    public void wrongContentRangeFailsWithoutSaving() throws Exception {
        // The client asks from byte 6 while the server claims 0-4, so the request must fail and
        // the 6 cached bytes stay as they were.
        mContentRange = "bytes 0-4/11";
        VolleyRequest<Object> request = request("/c.txt", 1, 2000);
        request.setSurpportRange(true);
        CacheClient cache = CacheClientManager.getInstance().getDefaultCacheClient();
        cache.onSaveData(request.getRequest(), new ByteArrayInputStream("hello ".getBytes()), 6, "{}".getBytes());

        NetworkResponse response = mNetwork.performRequest(request);
        assertFalse(response.isSuccess);
        assertEquals(BasicNetwork.Content.ERROR_CONTENT_RANGE, response.errorCode);
        assertEquals(6, cache.onReadData(request.getRequest()).getResponseBody().length());
    }

    @Test
    public void retriesAfterTimeout() throws Exception {
        // The first reply waits 1500 ms against a 300 ms timeout, so the first attempt times out
        // and the second succeeds, making two hits in all.
        mFirstDelayMs = 1500;
        NetworkResponse response = mNetwork.performRequest(request("/d.txt", 2, 300));
        assertTrue(response.isSuccess);
        assertEquals(2, mHits.get());
    }

    @Test
    public void errorStatusIsRetriedThenThrownWithItsCode() {
        // With two attempts a 404 reaches the server twice, then surfaces as NetworkError carrying
        // the status and the IO-exception error code.
        try {
            mNetwork.performRequest(request("/missing", 2, 2000));
            fail();
        } catch (VolleyError e) {
            assertTrue(e instanceof NetworkError);
            assertEquals(404, e.networkResponse.statusCode);
            assertEquals(BasicNetwork.Content.ERROR_IO_EXCEPTION, e.networkResponse.errorCode);
        }
        assertEquals(2, mHits.get());
    }

    @Test
    public void refusedConnectionGivesNoConnectionError() {
        // Stopping the server first makes the connection fail outright, which must map to
        // NoConnectionError rather than a status error.
        mServer.stop(0);
        try {
            mNetwork.performRequest(request("/e.txt", 1, 2000));
            fail();
        } catch (VolleyError e) {
            assertTrue(e instanceof NoConnectionError);
        }
    }
}
