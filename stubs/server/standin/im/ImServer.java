// Stand-in for the IM server of the app (the LWP long connection plus its HTTP route lookup),
// for tests and manual runs. Not the real server.
package standin.im;

import com.selrovel.idl.service.ResultError;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.FrameConnection;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens on 127.0.0.1: the LWP port speaks the client's frames (FrameCodec) and pack payloads,
 * the HTTP port answers the route lookup ("GET /alfa") with its node list as JSON.
 * <ul>
 * <li>"/reg": the "token" header must be one added with addToken (401 without, 403 unknown); the
 * connection then belongs to that user.</li>
 * <li>"/!" (heartbeat): 200.</li>
 * <li>"/r/Domain/method": the handler registered for "Domain/method" (404 if none; 401 before
 * /reg unless registered with noAuth). Its result is packed with 200; an RpcError gives 500 with
 * a packed ResultError.</li>
 * <li>push(uid, topic, model) sends "/s/topic" to the user; awaitAck returns the client's answer.</li>
 * </ul>
 * Settings (system properties): standin.im.port and standin.im.httpPort, 0 = any free port.
 */
public class ImServer {

    public interface RpcHandler {
        Object handle(Call call) throws Exception;
    }

    /**
     * Thrown by a handler to answer 500 with ResultError(code, reason).
     */
    public static class RpcError extends Exception {
        final String code;

        public RpcError(String code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    public static class Call {
        public final String uid;
        public final Request request;

        Call(String uid, Request request) {
            this.uid = uid;
            this.request = request;
        }

        /**
         * The call's arguments, one per type.
         */
        public Object[] args(Type... types) throws Exception {
            if (request.payload() == null) {
                return new Object[types.length];
            }
            return CastFactory.getCast(request.header("dt")).cast(request.payload(), types);
        }
    }

    /** A client's connection, read by the client's own frame code. */
    class Session extends FrameConnection {
        volatile String uid;
        volatile String token;
        volatile String did;

        Session(Socket socket) throws IOException {
            super(socket);
        }

        @Override
        protected void onFrame(final Message message) {
            if (message instanceof Response) {
                synchronized (acks) {
                    acks.put(message.getId(), (Response) message);
                    acks.notifyAll();
                }
            } else {
                workers.execute(new Runnable() {
                    @Override
                    public void run() {
                        answer(Session.this, (Request) message);
                    }
                });
            }
        }

        @Override
        protected void onFailed(IOException e) {
            close();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
            if (uid != null) {
                sessions.remove(uid, this);
            }
        }
    }

    private final int port;
    private final int httpPort;
    private ServerSocket lws;
    private ServerSocket http;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final Map<String, RpcHandler> handlers = new ConcurrentHashMap<String, RpcHandler>();
    private final Set<String> noAuth = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, Response> acks = new ConcurrentHashMap<String, Response>();
    private final AtomicInteger lookups = new AtomicInteger();
    private volatile List<String> routes;

    public ImServer() {
        this(Integer.getInteger("standin.im.port", 0), Integer.getInteger("standin.im.httpPort", 0));
    }

    public ImServer(int port, int httpPort) {
        this.port = port;
        this.httpPort = httpPort;
    }

    public void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        lws = new ServerSocket(port, 50, local);
        http = new ServerSocket(httpPort, 50, local);
        accept(lws, false);
        accept(http, true);
    }

    public void stop() {
        try {
            lws.close();
            http.close();
        } catch (IOException e) {
        }
        for (Session s : new ArrayList<Session>(sessions.values())) {
            s.close();
        }
        workers.shutdownNow();
    }

    private void accept(final ServerSocket server, final boolean isHttp) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        if (isHttp) {
                            workers.execute(new Runnable() {
                                @Override
                                public void run() {
                                    lookup(socket);
                                }
                            });
                        } else {
                            workers.execute(new Session(socket));
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "standin-im-accept");
        t.setDaemon(true);
        t.start();
    }

    public String lwsUri() {
        return "lws://127.0.0.1:" + lws.getLocalPort();
    }

    public String httpUri() {
        return "http://127.0.0.1:" + http.getLocalPort();
    }

    /**
     * Nodes the route lookup returns; by default this server's own.
     */
    public void setRoutes(List<String> nodes) {
        routes = nodes;
    }

    public int lookups() {
        return lookups.get();
    }

    public void addToken(String token, String uid) {
        tokens.put(token, uid);
    }

    public void removeToken(String token) {
        tokens.remove(token);
    }

    public void register(String domainMethod, RpcHandler handler) {
        handlers.put(domainMethod, handler);
    }

    public void registerNoAuth(String domainMethod, RpcHandler handler) {
        noAuth.add(domainMethod);
        handlers.put(domainMethod, handler);
    }

    public boolean isOnline(String uid) {
        return sessions.containsKey(uid);
    }

    /**
     * Closes the user's connection.
     */
    public void kick(String uid) {
        Session s = sessions.get(uid);
        if (s != null) {
            s.close();
        }
    }

    /**
     * Sends the model to the user on "/s/topic"; returns the message id, or null when the user
     * is not connected.
     */
    public String push(String uid, String topic, Object model) throws Exception {
        return send(uid, "/s/" + topic, model);
    }

    /**
     * Sends the model to the user on the uri; returns the message id, or null when the user is
     * not connected.
     */
    public String send(String uid, String uri, Object model) throws Exception {
        Session s = sessions.get(uid);
        return s == null ? null : send(s, uri, model);
    }

    private String send(Session s, String uri, Object model) throws Exception {
        Request request = Request.request(uri).header("dt", "p")
                .payload(CastFactory.getCast("p").cast(model, true)).build();
        request.setMessageID(MessageID.newMid());
        s.send(request);
        return request.getId();
    }

    /**
     * Kicks the user's connection out (only the device deviceId, unless null): "/push/kickout"
     * with the reason, then its token is dropped and the connection closed. False when no such
     * connection.
     */
    public boolean kickout(String uid, String deviceId, String reason) {
        Session s = sessions.get(uid);
        if (s == null || (deviceId != null && !deviceId.equals(s.did))) {
            return false;
        }
        kickout(s, reason);
        return true;
    }

    private void kickout(Session s, String reason) {
        try {
            send(s, "/push/kickout", reason);
        } catch (Exception e) {
            // gone already
        }
        if (s.token != null) {
            tokens.remove(s.token);
        }
        s.close();
    }

    /**
     * The client's answer to a push, or null after the timeout.
     */
    public Response awaitAck(String mid, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (acks) {
            while (!acks.containsKey(mid) && System.currentTimeMillis() < end) {
                acks.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return acks.get(mid);
        }
    }

    private void answer(Session session, Request request) {
        String url = request.url();
        Response.Builder response;
        try {
            if ("/reg".equals(url)) {
                String token = request.header("token");
                String uid = token == null ? null : tokens.get(token);
                if (token == null || token.length() == 0) {
                    response = Response.response(request, Constants.Status.UNAUTHORIZED).payload("token required".getBytes("UTF-8"));
                } else if (uid == null) {
                    response = Response.response(request, Constants.Status.FORBIDDEN).payload("token invalid".getBytes("UTF-8"));
                } else {
                    if (session.uid != null && !uid.equals(session.uid)) {
                        sessions.remove(session.uid, session);
                    }
                    session.uid = uid;
                    session.token = token;
                    session.did = request.header("did");
                    Session old = sessions.put(uid, session);
                    response = Response.response(request, Constants.Status.OK);
                    if (old != null && old != session) {
                        // one connection per user: the earlier one is told and closed
                        kickout(old, "login elsewhere");
                    }
                }
            } else if (Constants.HEARTBEAT_URI.equals(url)) {
                response = Response.response(request, Constants.Status.OK);
            } else if (url.startsWith("/r/")) {
                response = rpc(session, request, url.substring(3));
            } else {
                response = Response.response(request, Constants.Status.NOT_FOUND);
            }
        } catch (Exception e) {
            response = Response.response(request, Constants.Status.INTERNAL_SERVER_ERROR);
        }
        try {
            session.send(response.build());
        } catch (IOException e) {
            session.close();
        }
    }

    private Response.Builder rpc(Session session, Request request, String key) throws Exception {
        RpcHandler handler = handlers.get(key);
        if (handler == null) {
            return Response.response(request, Constants.Status.NOT_FOUND).payload(("no service " + key).getBytes("UTF-8"));
        }
        if (session.uid == null && !noAuth.contains(key)) {
            return Response.response(request, Constants.Status.UNAUTHORIZED);
        }
        Response.Builder response;
        try {
            Object result = handler.handle(new Call(session.uid, request));
            response = Response.response(request, Constants.Status.OK);
            if (result != null) {
                response.payload(CastFactory.getCast("p").cast(result, true));
            }
        } catch (RpcError e) {
            response = Response.response(request, Constants.Status.INTERNAL_SERVER_ERROR)
                    .payload(CastFactory.getCast("p").cast(new ResultError(e.code, e.getMessage()), true));
        }
        return response.header("dt", "p");
    }

    /**
     * Answers one HTTP request: "/alfa" gives the route list, anything else 404.
     */
    private void lookup(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line = reader.readLine();
            for (String h; (h = reader.readLine()) != null && h.length() > 0; ) {
                // headers are not needed
            }
            String path = line == null ? "" : line.split(" ")[1];
            String head;
            String body = "";
            if (path.startsWith("/alfa")) {
                lookups.incrementAndGet();
                List<String> nodes = routes != null ? routes : Collections.singletonList(lwsUri());
                StringBuilder json = new StringBuilder("{\"domains\":[{\"name\":\"WK\",\"ipNodes\":[");
                for (int i = 0; i < nodes.size(); i++) {
                    json.append(i > 0 ? "," : "").append('"').append(nodes.get(i)).append('"');
                }
                body = json.append("]}]}\n").toString();
                head = "HTTP/1.1 200 OK\r\nMax-Age: 3600\r\nContent-Type: application/json\r\n";
            } else {
                head = "HTTP/1.1 404 Not Found\r\n";
            }
            byte[] bytes = body.getBytes("UTF-8");
            OutputStream out = socket.getOutputStream();
            out.write((head + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Runs the server until killed, printing its addresses and adding the tokens given as
     * token=uid arguments.
     */
    public static void main(String[] args) throws Exception {
        ImServer server = new ImServer();
        ImServices.install(server);
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            if (kv.length == 2) {
                server.addToken(kv[0], kv[1]);
            }
        }
        server.start();
        System.out.println("IM stand-in: lws " + server.lwsUri() + ", route lookup " + server.httpUri() + "/alfa");
        Thread.currentThread().join();
    }
}
