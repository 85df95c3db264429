/*
 * Tests HttpClientUtils against a JDK HttpServer on a free local port. The server echoes each
 * request as method, raw query, token header, Content-Type and body, joined by "|". Each test
 * sends a request with a handler, then drains Robolectric's main looper, where the loopj callbacks
 * are delivered, and compares or splits the echoed line. The cases cover query building, the token
 * header, form and multipart bodies, a handler that only the library holds surviving garbage
 * collection, and a refused connection.
 */
package com.bravirel.assembly.httpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class HttpClientUtilsTest {

    private HttpServer server;
    private String base;

    /** Answers with the method, query, token header, content type and body it got. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                byte[] buf = new byte[4096];
                // The body is read until read stops returning a positive count, so an empty GET
                // body gives "".
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                // A missing query or header concatenates as the text "null", and the expected
                // strings depend on that.
                String reply = ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|"
                        + ex.getRequestHeaders().getFirst("token") + "|"
                        + ex.getRequestHeaders().getFirst("Content-Type") + "|" + body.toString("UTF-8");
                byte[] out = reply.getBytes("UTF-8");
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Keeps the status and body, or the error, from the string callbacks; the super calls keep the
     * library's own handling.
     */
    private static class Reply extends AsyncHttpResponseHandler {
        int status;
        String content;
        Throwable error;

        @Override
        public void onSuccess(int statusCode, String content) {
            super.onSuccess(statusCode, content);
            this.status = statusCode;
            this.content = content;
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            this.error = error;
        }
    }

    private void await(Reply reply) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, and it stops early once content or an
        // error is set. The looper must be idled because the callbacks are posted to the main
        // thread.
        for (int i = 0; i < 500 && reply.content == null && reply.error == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void getAppendsParamsToTheQuery() throws Exception {
        RequestParams params = new RequestParams();
        params.put("uid", "7");
        // The null-valued "token" must not appear in the query, which ends at uid=7.
        params.put("token", (String) null);
        Reply reply = new Reply();
        HttpClientUtils.get(base + "?m=career_list", params, reply);
        await(reply);
        assertEquals(200, reply.status);
        // A GET carries no token header, no Content-Type and no body, hence "null|null|" and an
        // empty last field.
        assertEquals("GET|m=career_list&uid=7|null|null|", reply.content);
    }

    @Test
    public void getWithTokenSendsTheTokenHeader() throws Exception {
        Reply reply = new Reply();
        HttpClientUtils.get(base + "typelist", reply, "tk1");
        await(reply);
        // The token given as the third argument arrives as the "token" header; with no query
        // string the second field is "null".
        assertEquals("GET|null|tk1|null|", reply.content);
    }

    @Test
    public void postSendsAFormBody() throws Exception {
        RequestParams params = new RequestParams();
        params.put("bid", "3");
        Reply reply = new Reply();
        HttpClientUtils.post(base + "?m=unbind_business", params, reply, null);
        await(reply);
        // split takes a regex, so the bar is escaped.
        String[] parts = reply.content.split("\\|");
        assertEquals("POST", parts[0]);
        assertEquals("m=unbind_business", parts[1]);
        // Only the prefix is checked, because a charset may follow the media type.
        assertTrue(parts[3].startsWith("application/x-www-form-urlencoded"));
        assertEquals("bid=3", parts[4]);
    }

    @Test
    public void postWithAStreamIsMultipart() throws Exception {
        RequestParams params = new RequestParams();
        params.put("nickname", "Li");
        // Adding a stream turns the params into a multipart body; the null is the file-name
        // argument.
        params.put("file1", new ByteArrayInputStream("PNGDATA".getBytes("UTF-8")), null, "image/jpg");
        Reply reply = new Reply();
        HttpClientUtils.post(base + "?m=update_c_info", params, reply, null);
        await(reply);
        // A limit of 5 keeps any bar inside the multipart body in parts[4].
        String[] parts = reply.content.split("\\|", 5);
        assertTrue(parts[3].startsWith("multipart/form-data"));
        assertTrue(parts[4].contains("name=\"nickname\""));
        assertTrue(parts[4].contains("PNGDATA"));
    }

    /** loopj holds a handler only weakly once its request is done: a collected handler lost its reply. */
    @Test
    public void aHandlerNobodyElseHoldsGetsItsReplyAfterACollection() throws Exception {
        // A one-element array lets the anonymous handler hand its result out; the test keeps no
        // reference to the handler itself.
        final String[] content = new String[1];
        HttpClientUtils.get(base + "?m=wukong_auth", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String reply) {
                content[0] = reply;
            }
        });
        // Sleeps while the main looper is idle, that is until the reply callback has been queued,
        // for up to about five seconds.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The extra wait and three GC rounds give a weakly held handler the chance to be collected
        // before its queued message runs.
        Thread.sleep(300);
        for (int i = 0; i < 3; i++) {
            System.gc();
            Thread.sleep(50);
        }
        // This runs the queued callback; if the handler had been collected, content[0] would still
        // be null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GET|m=wukong_auth|null|null|", content[0]);
    }

    @Test
    public void refusedConnectionReachesOnFailure() throws Exception {
        // With the server stopped, the connection to base is refused and the request takes the
        // failure path.
        server.stop(0);
        Reply reply = new Reply();
        HttpClientUtils.get(base, new RequestParams(), reply);
        await(reply);
        assertTrue(reply.error != null);
    }
}
