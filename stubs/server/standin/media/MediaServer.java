/*
 * Stand-in for the media upload host (lws.selrovel.com) and the media host that MediaIdManager
 * maps media ids to. Not part of the app; tests start it in-process on 127.0.0.1.
 */
package standin.media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * Keeps uploads in memory. POST /upload/frag?upid=&idx= stores one fragment; POST
 * /upload/commit?upid=&frags=&name=&mediaid=&hd= joins fragments 0..frags-1 into a media named
 * "key_WIDTHxHEIGHT.type" (pixel size read from image bytes, else 0x0) and answers
 * "up-uri=..[&up-hd=..]": "@name" when mediaid is true, else the media URL. GET /media/name
 * serves the bytes. Port from system property standin.media.port (0 = any free port).
 */
public class MediaServer {

    public static final String PORT_PROPERTY = "standin.media.port";

    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<String, Map<Integer, byte[]>>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<String, byte[]>();
    private final AtomicLong nextKey = new AtomicLong(1);
    private HttpServer server;

    public synchronized void start() throws IOException {
        int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "0"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload/frag", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> q = query(ex);
                String upId = q.get("upid");
                if (upId == null || q.get("idx") == null) {
                    reply(ex, 400, "upid and idx required");
                    return;
                }
                Map<Integer, byte[]> frags = uploads.get(upId);
                if (frags == null) {
                    frags = new ConcurrentHashMap<Integer, byte[]>();
                    uploads.put(upId, frags);
                }
                frags.put(Integer.valueOf(q.get("idx")), readAll(ex.getRequestBody()));
                reply(ex, 200, "ok");
            }
        });
        server.createContext("/upload/commit", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                commit(ex, query(ex));
            }
        });
        server.createContext("/media/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String name = ex.getRequestURI().getPath().substring("/media/".length());
                byte[] data = media.get(name);
                if (data == null) {
                    reply(ex, 404, "no media " + name);
                } else {
                    String type = URLConnection.guessContentTypeFromName(name);
                    send(ex, 200, type == null ? "application/octet-stream" : type, data);
                }
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int port() {
        return server.getAddress().getPort();
    }

    private void commit(HttpExchange ex, Map<String, String> q) throws IOException {
        String upId = q.get("upid");
        Map<Integer, byte[]> frags = upId == null ? null : uploads.get(upId);
        if (q.get("frags") == null) {
            reply(ex, 400, "frags required");
            return;
        }
        int count = Integer.parseInt(q.get("frags"));
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] frag = frags == null ? null : frags.get(i);
            if (frag == null) {
                reply(ex, 400, "missing fragment " + i + " of " + upId);
                return;
            }
            joined.write(frag);
        }
        uploads.remove(upId);
        byte[] data = joined.toByteArray();
        String fileName = q.get("name") == null ? "" : q.get("name");
        int dot = fileName.lastIndexOf('.');
        String type = dot < 0 ? "bin" : fileName.substring(dot + 1).toLowerCase(Locale.US);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        String name = Long.toString(nextKey.getAndIncrement(), 36) + "_"
                + (image == null ? 0 : image.getWidth()) + "x" + (image == null ? 0 : image.getHeight()) + "." + type;
        media.put(name, data);
        String uri = "true".equals(q.get("mediaid")) ? "@" + name
                : "http://" + ex.getRequestHeaders().getFirst("Host") + "/media/" + name;
        String answer = "up-uri=" + URLEncoder.encode(uri, "UTF-8");
        // the original bytes are kept, so the hd copy is the same media
        if ("true".equals(q.get("hd"))) {
            answer += "&up-hd=" + URLEncoder.encode(uri, "UTF-8");
        }
        reply(ex, 200, answer);
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        MediaServer server = new MediaServer();
        server.start();
        System.out.println("MediaServer on http://127.0.0.1:" + server.port()
                + " (set -Dselrovel.upload.host and -Dselrovel.media.host to it)");
    }
}
