/*
 * Stand-in for the app server (ApiConfig.BASE_URL) and the other fixed web hosts the app names
 * (merchant and notice pages, the appointment history page, the site lists, the car brand list,
 * the version check and APK download), all on one port of 127.0.0.1. For tests (start()/stop()
 * in-process) and for a manual run (main). Settings: standin.app.port (0 = any free port),
 * standin.app.secret (wukong_auth HMAC key), standin.app.domain (IM domain).
 */
package standin.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class AppServer {
    /** The cookie that names the caller's session (set by vcode, reg, login, login_auto). */
    public static final String SESSION_COOKIE = "COVERSID";

    private static final Map<String, String[]> SITE_PAGES = new LinkedHashMap<String, String[]>();

    static {
        SITE_PAGES.put("/informationService.html", new String[] {"乘客法律条款", "乘客使用本平台服务须遵守的条款。"});
        SITE_PAGES.put("/platformService.html", new String[] {"司机法律条款", "司机使用本平台服务须遵守的条款。"});
        SITE_PAGES.put("/driver.html", new String[] {"司机使用帮助", "接单、出发与结算的使用说明。"});
        SITE_PAGES.put("/passenger.html", new String[] {"乘客使用帮助", "选择出发地、目的地与车辆品牌的使用说明。"});
        SITE_PAGES.put("/", new String[] {"畅行官网", "畅行：城际出行服务。"});
    }

    private final AppData mData = new AppData();
    private HttpServer mServer;

    public synchronized void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("standin.app.port", 0)), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    dispatch(ex);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    ex.close();
                }
            }
        });
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** The app's server settings (Java system properties) that point every host at this server. */
    public Map<String, String> settings() {
        String base = "http://127.0.0.1:" + port();
        return obj("cover.api.base", base + "/", "cover.wap.base", base, "cover.carapp.base", base,
                "cover.transit.base", base, "cover.vendor.base", base);
    }

    public void setSystemProperties() {
        for (Map.Entry<String, String> e : settings().entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
    }

    /** The last code texted to the phone: the vcode sent for reg, or the new password from findpwd. */
    public String lastSmsCode(String phone) {
        return mData.lastSms(phone);
    }

    /** Adds a row to the user's appointment history page. */
    public void addAppointment(long uid, long merchantId, String item, String price) {
        mData.addAppointment(uid, merchantId, item, price);
    }

    static String imDomain() {
        return System.getProperty("standin.app.domain", "cover");
    }

    /** HMAC-SHA256 (key: standin.app.secret) over "domain\nopenId\nnonce\ntimestamp", hex. */
    public static String signWukongAuth(String domain, long openId, String nonce, long timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(System.getProperty("standin.app.secret", "cover-standin-secret")
                    .getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal((domain + "\n" + openId + "\n" + nonce + "\n" + timestamp)
                    .getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when signature is what wukong_auth issued for these values. */
    public static boolean verifyWukongAuth(String domain, long openId, String nonce, long timestamp,
            String signature) {
        return signature != null && MessageDigest.isEqual(signWukongAuth(domain, openId, nonce, timestamp)
                .getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer();
        server.start();
        System.out.println("app stand-in on http://127.0.0.1:" + server.port() + "/ ; app settings:");
        for (Map.Entry<String, String> e : server.settings().entrySet()) {
            System.out.println("  -D" + e.getKey() + "=" + e.getValue());
        }
    }

    // ---- routing ----

    private void dispatch(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        readBody(ex, params, files);
        AppData.Call call = new AppData.Call(params, files, mData.session(cookie(ex)));
        String host = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + port());
        String path = ex.getRequestURI().getPath();
        if ("/".equals(path) && params.containsKey("m")) {
            AppData.Session before = call.session;
            Map<String, Object> reply = mData.api(params.get("m"), call, host);
            if (call.session != before) {
                ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + call.session.id + "; Path=/");
            }
            sendJson(ex, reply);
        } else if (path.startsWith("/pic/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", picture(path));
        } else if (path.startsWith("/photo/")) {
            AppData.User u = mData.user(AppData.toLong(path.substring("/photo/".length())));
            byte[] photo = u == null ? null : u.photo;
            if (photo == null) {
                page(ex, 404, "没有头像", "");
            } else {
                send(ex, 200, imageType(photo), photo);
            }
        } else if ("/shop".equals(path)) {
            merchantPage(ex, params);
        } else if ("/notice".equals(path)) {
            AppData.Notice n = mData.notice(AppData.toLong(params.get("id")),
                    mData.byToken(params.get("uid"), params.get("token")));
            if (n == null) {
                page(ex, 404, "消息不存在", "");
            } else {
                page(ex, 200, n.title, "<p>" + time(n.sendTime) + "</p><p>" + esc(n.content) + "</p>");
            }
        } else if ("/h5/html/history.php".equals(path)) {
            historyPage(ex, params);
        } else if (SITE_PAGES.containsKey(path)) {
            page(ex, 200, SITE_PAGES.get(path)[0], "<p>" + SITE_PAGES.get(path)[1] + "</p>");
        } else if ("/app/car/typelist".equals(path)) {
            sendJson(ex, obj("code", 200, "data", brands()));
        } else if (path.startsWith("/api/site/")) {
            sendJson(ex, sites(path, params));
        } else if (path.startsWith("/app/common/version/")) {
            Object[] release = mData.releases.get(path.substring("/app/common/version/".length()));
            sendJson(ex, release == null ? obj("code", 404, "msg", "unknown app") : obj("code", 200, "data",
                    obj("version", release[0], "url", host + "/app/common/download/" + path.substring(
                            "/app/common/version/".length()) + ".apk", "size", ((byte[]) release[1]).length)));
        } else if (path.startsWith("/app/common/download/") && path.endsWith(".apk")) {
            Object[] release = mData.releases.get(path.substring("/app/common/download/".length(), path.length() - 4));
            if (release == null) {
                page(ex, 404, "Not Found", "");
            } else {
                send(ex, 200, "application/vnd.android.package-archive", (byte[]) release[1]);
            }
        } else {
            page(ex, 404, "Not Found", esc(path));
        }
    }

    private void merchantPage(HttpExchange ex, Map<String, String> params) throws IOException {
        AppData.Merchant b = mData.merchant(AppData.toLong(params.get("id")));
        if (b == null) {
            page(ex, 404, "商户不存在", "");
            return;
        }
        AppData.User u = mData.byToken(params.get("uid"), params.get("token"));
        String state = u == null ? "" : "<p>" + (mData.bound(u, b) ? "您已绑定该商户" : "您尚未绑定该商户") + "</p>";
        page(ex, 200, b.name, "<img src=\"/pic/merchant/" + b.id + ".png\"/><p>地址：" + esc(b.address) + "</p>"
                + "<p>商户码：" + b.code + "</p>" + state);
    }

    private void historyPage(HttpExchange ex, Map<String, String> params) throws IOException {
        AppData.User u = mData.byToken(params.get("uid"), params.get("token"));
        if (u == null) {
            page(ex, 401, "预约历史", "<p>请先登录</p>");
            return;
        }
        List<String[]> rows = mData.appointments(u);
        StringBuilder body = new StringBuilder();
        if (rows.isEmpty()) {
            body.append("<p>暂无预约记录</p>");
        }
        for (String[] row : rows) {
            body.append("<div class=\"row\"><span>").append(esc(row[0])).append("</span> <span>")
                    .append(esc(row[1])).append("</span> <span>¥").append(esc(row[2])).append("</span> <span>")
                    .append(time(Long.parseLong(row[3]))).append("</span></div>");
        }
        page(ex, 200, "预约历史", body.toString());
    }

    private Object brands() {
        List<Object[]> sorted = new ArrayList<Object[]>(mData.brands.values());
        Collections.sort(sorted, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                int c = ((String) a[2]).compareTo((String) b[2]);
                return c != 0 ? c : ((Integer) a[0]).compareTo((Integer) b[0]);
            }
        });
        List<Object> data = new ArrayList<Object>();
        for (Object[] b : sorted) {
            data.add(obj("brandId", b[0], "brand", b[1], "sortNo", b[2]));
        }
        return data;
    }

    /** startsitelist: sites with routes out; endsitelist?srcSiteId=: the sites reached from it. */
    private Map<String, Object> sites(String path, Map<String, String> params) {
        List<Object> data = new ArrayList<Object>();
        if ("/api/site/startsitelist".equals(path)) {
            for (Integer id : mData.routes.keySet()) {
                data.add(obj("siteId", id, "name", mData.sites.get(id)));
            }
        } else if ("/api/site/endsitelist".equals(path)) {
            int[] ends = mData.routes.get((int) AppData.toLong(params.get("srcSiteId")));
            if (ends == null) {
                return obj("code", 400, "msg", "srcSiteId 无效");
            }
            for (int id : ends) {
                data.add(obj("siteId", id, "name", mData.sites.get(id)));
            }
        } else {
            return obj("code", 404, "msg", "unknown path");
        }
        return obj("code", 200, "data", data);
    }

    // ---- requests ----

    private static String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && SESSION_COOKIE.equals(kv[0])) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    private static void parseForm(String raw, Map<String, String> out) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.length() > 0) {
                String[] kv = pair.split("=", 2);
                out.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** A urlencoded body adds to params; a multipart body adds text parts to params, others to files. */
    private static void readBody(HttpExchange ex, Map<String, String> params, Map<String, byte[]> files)
            throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (type == null || body.length == 0) {
            return;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
            return;
        }
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/form-data") || !boundary.find()) {
            return;
        }
        byte[] data = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);
        byte[] delim = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= data.length && data[pos + delim.length] != '-') {
            int start = pos + delim.length + 2;
            int next = indexOf(data, delim, start);
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                return;
            }
            String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headEnd + 4, next);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(head);
            Matcher partType = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(head);
            if (name.find()) {
                if (!partType.find() || partType.group(1).startsWith("text/plain")) {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                } else {
                    files.put(name.group(1), content);
                }
            }
            pos = next;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static int indexOf(byte[] data, byte[] key, int from) {
        outer:
        for (int i = from; i <= data.length - key.length; i++) {
            for (int j = 0; j < key.length; j++) {
                if (data[i + j] != key[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- replies ----

    private static void sendJson(HttpExchange ex, Object reply) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", json(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void page(HttpExchange ex, int status, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        send(ex, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A square in a colour taken from the path, e.g. /pic/merchant/3.png. */
    private static byte[] picture(String path) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f)).getRGB();
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The media type of PNG or JPEG bytes, else null. */
    static String imageType(byte[] data) {
        if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        return null;
    }

    /** A zip (the APK container) naming the app and its version code. */
    static byte[] apk(String app, int version) {
        // Builds a zip holding only the entry assets/release.txt (the app name, a space and the
        // version), so what the download route serves is not an installable package: Android
        // installs only an APK that carries AndroidManifest.xml and a signature.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("assets/release.txt"));
            zip.write((app + " " + version).getBytes(StandardCharsets.UTF_8));
            zip.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- JSON and text ----

    /** Keys and values alternate. */
    @SuppressWarnings("unchecked")
    static <V> Map<String, V> obj(Object... kv) {
        Map<String, V> map = new LinkedHashMap<String, V>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], (V) kv[i + 1]);
        }
        return map;
    }

    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sb.append(it.hasNext() ? "," : "");
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            Iterator<?> it = ((Collection<?>) value).iterator();
            while (it.hasNext()) {
                writeJson(sb, it.next());
                sb.append(it.hasNext() ? "," : "");
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
    }
}
