/*
 * Keeps one socket connection at a time and moves every request through it: ask registers a Call,
 * guards it with a timeout timer and either writes it now or queues it in waiting until a
 * connection exists and, for most requests, authentication has succeeded. connect and doConnect
 * open the socket off the caller's thread, then flush what may go and start auth; onAuthResult
 * releases or refuses the queue. A reader thread per connection feeds onMessage, onClosed
 * re-queues or fails that connection's calls and schedules a reconnect, and finish replies to each
 * call at most once.
 */
package com.selrovel.protocol;

import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.android.TokenListener;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.FrameConnection;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.log.LogHelper;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.push.PushDispatch;
import com.selrovel.protocol.schedule.ScheduleEngine;
import com.selrovel.protocol.thread.IoExecutor;
import com.selrovel.protocol.util.IOUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The long connection. It connects to the node the ScheduleEngine picks, authenticates with the
 * Extension's authUri() and headers, and holds every request until then except the Extension's
 * noAuthUris() (and NO_AUTH or heartbeat requests). Responses are matched to requests by message
 * id; a request not answered in its timeout gets REQUEST_TIMEOUT. When the connection drops,
 * retried requests wait for the next connection and the others get NETWORK_BROKEN; it reconnects
 * with a growing delay. Requests from the server go to PushDispatch with a Reply that answers on
 * the same connection. Replies run on the IoExecutor.
 */
public class LwpEngine {

    private final Logger logger = LogHelper.getLogger();
    private final IoExecutor executor;
    private final Extension extension;
    private final ScheduleEngine schedule;

    /**
     * In-flight calls by message id, so responses and closes can find them; a call enters when
     * written and leaves in finish or onClosed.
     */
    private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
    /**
     * Calls not yet sendable; guarded by this, like the state flags below.
     */
    private final List<Call> waiting = new ArrayList<Call>();
    private Connection connection;
    private boolean connecting;
    private boolean authed;
    private boolean authing;
    private boolean shutdown;
    /**
     * Delay before the next reconnect attempt; reset on a successful socket connect.
     */
    private long reconnectDelay = Config.RECONNECT_DELAY;

    public LwpEngine(IoExecutor executor, Extension extension, ScheduleEngine schedule) {
        this.executor = executor;
        this.extension = extension;
        this.schedule = schedule;
        // connect reads and writes the guarded flags, so it is called under the lock even here.
        synchronized (this) {
            connect();
        }
    }

    /**
     * Sends the request; retry keeps it across a reconnect (within its timeout).
     */
    public void ask(Request request, Reply<Response> reply, boolean retry) {
        // A message id is needed because calls is keyed by it and the response is matched on it.
        if (request.getId() == null) {
            request.setMessageID(MessageID.newMid());
        }
        final Call call = new Call(request, reply, retry);
        // A timeout of 0 or less uses the default, e.g. 20000 ms. The timer starts before queuing,
        // so a call that waits for a connection still times out.
        long timeout = request.getTimeout() > 0 ? request.getTimeout() : Config.REQUEST_TIMEOUT;
        call.timeoutFuture = executor.schedule(new Runnable() {
            @Override
            public void run() {
                logger.warn("[Engine] timeout " + call.request);
                finish(call, Constants.Status.REQUEST_TIMEOUT);
            }
        }, timeout);
        synchronized (this) {
            if (shutdown) {
                finish(call, Constants.Status.NETWORK_BROKEN);
            } else if (canSend(request)) {
                write(call);
            } else {
                waiting.add(call);
                // With no connection a connect is started; with one, the call waits for
                // authentication, which is started if not already running.
                if (connection == null) {
                    connect();
                } else {
                    auth();
                }
            }
        }
    }

    /**
     * Sends a heartbeat; a heartbeat that times out closes the connection. On a connection that
     * is not authenticated, authentication is tried again.
     */
    public void heartbeat(final Reply<Response> reply) {
        final Connection conn;
        synchronized (this) {
            // The connection is captured so a timeout closes the one this heartbeat went out on,
            // not a later one.
            conn = connection;
            if (conn == null) {
                connect();
            } else {
                auth();
            }
        }
        if (conn == null) {
            if (reply != null) {
                // With no connection the caller hears NETWORK_BROKEN at once, on this thread,
                // under a fresh id.
                reply.on(Response.response(MessageID.newMid(), Constants.Status.NETWORK_BROKEN.code).build());
            }
            return;
        }
        Request hb = Request.request(Constants.HEARTBEAT_URI).timeout(Config.CONNECT_TIMEOUT).build();
        ask(hb, new Reply<Response>() {
            @Override
            public void on(Response response) {
                if (response.status() == Constants.Status.REQUEST_TIMEOUT) {
                    conn.close(new IOException("heartbeat timeout"));
                }
                if (reply != null) {
                    reply.on(response);
                }
            }
        }, false);
    }

    /**
     * Authenticates the open connection again, with the Extension's current headers (after a
     * login or logout changed the token).
     */
    public synchronized void reauth() {
        // Both flags are cleared so auth() does not return early while an earlier auth is still in
        // flight.
        authed = false;
        authing = false;
        auth();
    }

    public synchronized boolean isConnected() {
        return connection != null && authed;
    }

    public void shutdown() {
        Connection conn;
        List<Call> all;
        synchronized (this) {
            shutdown = true;
            conn = connection;
            // Snapshot under the lock; closing and finishing happen outside it. Closing triggers
            // onClosed, whose reconnect is skipped because shutdown is set.
            all = new ArrayList<Call>(waiting);
            all.addAll(calls.values());
        }
        if (conn != null) {
            conn.close(new IOException("shutdown"));
        }
        for (Call call : all) {
            finish(call, Constants.Status.NETWORK_BROKEN);
        }
    }

    private boolean canSend(Request request) {
        if (connection == null) {
            return false;
        }
        // Before authentication only heartbeats, requests with the NO_AUTH attribute (the auth
        // request itself) and the Extension's no-auth URIs may go out.
        return authed || Constants.HEARTBEAT_URI.equals(request.url()) || request.booleanAttr(Attributes.NO_AUTH, false)
                || (extension.noAuthUris() != null && extension.noAuthUris().contains(request.url()));
    }

    private void write(Call call) {
        Connection conn = connection;
        call.connection = conn;
        // Registered before sending so a fast response finds the call; sent marks it as written
        // for the onRequest report.
        calls.put(call.request.getId(), call);
        call.sent = System.currentTimeMillis();
        try {
            conn.send(call.request);
        } catch (IOException e) {
            // A write failure closes the connection, and onClosed then re-queues or fails this
            // call with the rest.
            conn.close(e);
        }
    }

    private void flushWaiting() {
        // Iterates a copy because write can close the connection, and onClosed, re-entering this
        // lock on the same thread, adds to waiting; the null check then stops the loop.
        for (Iterator<Call> it = new ArrayList<Call>(waiting).iterator(); it.hasNext(); ) {
            Call call = it.next();
            if (connection == null) {
                return;
            }
            if (canSend(call.request)) {
                waiting.remove(call);
                write(call);
            }
        }
    }

    private void connect() {
        // The connecting flag allows one attempt at a time; callers hold the lock, and the socket
        // work runs on the executor so they do not block.
        if (connecting || connection != null || shutdown) {
            return;
        }
        connecting = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doConnect();
            }
        });
    }

    private void doConnect() {
        URI uri = null;
        try {
            uri = schedule.nextRoute();
            if (uri == null) {
                throw new IOException("no route");
            }
            logger.info("[Engine] connect " + uri);
            Socket socket = new Socket();
            // URI.getPort gives -1 when no port is set, so 443 is used then.
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 443), Config.CONNECT_TIMEOUT);
            Connection conn = new Connection(socket);
            synchronized (this) {
                connecting = false;
                // Shutdown may have happened while connecting; the new socket is closed and never
                // installed.
                if (shutdown) {
                    IOUtils.closeQuietly(socket);
                    return;
                }
                connection = conn;
                reconnectDelay = Config.RECONNECT_DELAY;
                Thread reader = new Thread(conn, "lwp-reader");
                reader.setDaemon(true);
                reader.start();
                // Requests allowed without auth, such as heartbeats, go out first; auth() then
                // sends the auth request itself through ask.
                flushWaiting();
                auth();
            }
        } catch (Exception e) {
            logger.error("[Engine] connect failed " + uri, e);
            if (uri != null) {
                // The failed route is reported to the ScheduleEngine when nextRoute gave one.
                schedule.onRouteFailed(uri);
            }
            for (NetworkListener l : LWP.getNetworkListeners()) {
                l.onConnectFailed(e);
            }
            synchronized (this) {
                connecting = false;
                reconnectLater();
            }
        }
    }

    private void reconnectLater() {
        if (shutdown) {
            return;
        }
        long delay = reconnectDelay;
        // Doubles up to the cap: with the default 1000 ms start and 60000 ms cap, successive waits
        // are 1, 2, 4, 8, 16, 32, then 60 seconds each.
        reconnectDelay = Math.min(reconnectDelay * 2, Config.RECONNECT_MAX_DELAY);
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (LwpEngine.this) {
                    connect();
                }
            }
        }, delay);
    }

    /**
     * Sends authUri() with the cache headers, auth headers and token.
     */
    private void auth() {
        // authing keeps one auth request in flight per connection, and authed skips it once done.
        if (authing || authed || connection == null) {
            return;
        }
        authing = true;
        Request.Builder builder = Request.request(extension.authUri()).timeout(Config.REQUEST_TIMEOUT);
        addHeaders(builder, extension.cacheHeaders());
        addHeaders(builder, extension.authHeaders());
        if (extension.token() != null) {
            builder.header("token", extension.token());
        }
        Request request = builder.build();
        // Marked NO_AUTH so canSend lets it onto a connection that is not yet authenticated.
        request.attr(Attributes.NO_AUTH).set(true);
        // The connection is captured so onAuthResult can ignore results from a connection since
        // replaced.
        final Connection conn = connection;
        ask(request, new Reply<Response>() {
            @Override
            public void on(Response response) {
                onAuthResult(conn, response);
            }
        }, false);
    }

    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.header(e.getKey(), e.getValue());
            }
        }
    }

    private void onAuthResult(Connection conn, Response response) {
        Constants.Status status = response.status();
        byte[] body = response.payload();
        // The Extension hears every result, including those of a replaced connection, before the
        // staleness check.
        extension.tokenAuthResult(new TokenListener.AuthResult(status.code, body == null ? null : new String(body)));
        List<Call> refused = new ArrayList<Call>();
        synchronized (this) {
            if (conn != connection) {
                return;
            }
            authing = false;
            if (status == Constants.Status.OK) {
                authed = true;
                flushWaiting();
            } else if (status != Constants.Status.REQUEST_TIMEOUT && status != Constants.Status.NETWORK_BROKEN) {
                refused.addAll(waiting);
                waiting.clear();
            }
        }
        logger.info("[Engine] auth " + status.code);
        if (status == Constants.Status.OK) {
            for (NetworkListener l : LWP.getNetworkListeners()) {
                l.onConnected();
            }
            return;
        }
        // UNAUTHORIZED asks for a token; FORBIDDEN, or another refusal that failed queued calls,
        // marks the token invalid.
        if (status == Constants.Status.UNAUTHORIZED) {
            extension.tokenRequired();
        } else if (!refused.isEmpty() || status == Constants.Status.FORBIDDEN) {
            extension.tokenInvalid();
        }
        for (Call call : refused) {
            finish(call, Response.response(call.request, status).payload(body).build());
        }
    }

    private void onMessage(final Connection conn, Message message) {
        if (message instanceof Response) {
            // A response whose call already finished, e.g. after its timeout removed it, finds
            // nothing and is dropped.
            Call call = message.getId() == null ? null : calls.get(message.getId());
            if (call != null) {
                finish(call, (Response) message);
            }
            return;
        }
        final Request request = (Request) message;
        // The reply is bound to the connection the request arrived on, so it answers there even if
        // a new one has replaced it.
        request.setReply(new Reply<Response>() {
            @Override
            public void on(Response response) {
                try {
                    conn.send(response);
                } catch (IOException e) {
                    conn.close(e);
                }
            }
        });
        // Dispatch runs on the executor so push handling does not block the reader thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PushDispatch.dispatch(request);
            }
        });
    }

    private void onClosed(Connection conn, Exception e) {
        List<Call> broken = new ArrayList<Call>();
        synchronized (this) {
            // Closes of a replaced connection are ignored.
            if (conn != connection) {
                return;
            }
            connection = null;
            authed = false;
            authing = false;
            // Removing while iterating is allowed on a ConcurrentHashMap's views. Retried calls go
            // back to waiting with their timers still running.
            for (Call call : calls.values()) {
                if (call.connection == conn) {
                    calls.remove(call.request.getId());
                    if (call.retry) {
                        waiting.add(call);
                    } else {
                        broken.add(call);
                    }
                }
            }
            reconnectLater();
        }
        logger.info("[Engine] disconnected " + e);
        for (Call call : broken) {
            finish(call, Constants.Status.NETWORK_BROKEN);
        }
        for (NetworkListener l : LWP.getNetworkListeners()) {
            l.onDisconnected(e);
        }
    }

    private void finish(Call call, Constants.Status status) {
        finish(call, Response.response(call.request, status).build());
    }

    private void finish(final Call call, final Response response) {
        // Only the first of response, timeout, close or shutdown delivers a reply; later ones
        // return here.
        if (!call.done.compareAndSet(false, true)) {
            return;
        }
        if (call.timeoutFuture != null) {
            call.timeoutFuture.cancel(false);
        }
        calls.remove(call.request.getId());
        synchronized (this) {
            waiting.remove(call);
        }
        // The end time is taken now so the reported duration excludes executor queueing.
        final long now = System.currentTimeMillis();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // sent is 0 for calls never written, which are left out of the onRequest report.
                if (call.sent > 0) {
                    for (NetworkListener l : LWP.getNetworkListeners()) {
                        l.onRequest(call.sent, now - call.sent, call.request.url());
                    }
                }
                call.reply.on(response);
            }
        });
    }

    static class Call {
        final Request request;
        final Reply<Response> reply;
        final boolean retry;
        final AtomicBoolean done = new AtomicBoolean();
        volatile ScheduledFuture<?> timeoutFuture;
        /**
         * The connection the call was written on; onClosed uses it to pick the calls a dropped
         * connection takes with it.
         */
        volatile Connection connection;
        volatile long sent;

        Call(Request request, Reply<Response> reply, boolean retry) {
            this.request = request;
            this.reply = reply;
            this.retry = retry;
        }
    }

    class Connection extends FrameConnection {
        /**
         * Makes close run once, so onClosed is not repeated when a read failure and a heartbeat
         * timeout both close.
         */
        private final AtomicBoolean closed = new AtomicBoolean();

        Connection(Socket socket) throws IOException {
            super(socket);
        }

        @Override
        protected void onFrame(Message message) {
            onMessage(this, message);
        }

        @Override
        protected void onFailed(IOException e) {
            close(e);
        }

        void close(Exception e) {
            if (closed.compareAndSet(false, true)) {
                IOUtils.closeQuietly(socket);
                onClosed(this, e);
            }
        }
    }
}
