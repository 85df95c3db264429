/*
 * The stand-in servers as one program: the app server (with the other web hosts), the media and
 * upload host, and the IM server, all on 127.0.0.1. start() runs them once per JVM and, on every
 * call, points the app's server settings (Java system properties) at them; tests call it before
 * the app's classes read their addresses. main() does the same for a manual run and prints the
 * settings.
 */
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.app.AppServer;
import standin.im.ImServer;
import standin.im.ImServices;
import standin.media.MediaServer;

public final class StandIns {

    private static AppServer sApp;
    private static MediaServer sMedia;
    private static ImServer sIm;

    private StandIns() {
    }

    public static synchronized void start() {
        if (sApp != null) {
            // other tests may have cleared or changed a setting since
            setSystemProperties();
            return;
        }
        try {
            sApp = new AppServer();
            sApp.start();
            sMedia = new MediaServer();
            sMedia.start();
            sIm = new ImServer();
            ImServices.install(sIm);
            sIm.start();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
        setSystemProperties();
    }

    private static void setSystemProperties() {
        for (Map.Entry<String, String> e : settings().entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
    }

    public static AppServer app() {
        start();
        return sApp;
    }

    public static MediaServer media() {
        start();
        return sMedia;
    }

    public static ImServer im() {
        start();
        return sIm;
    }

    /** The app's server settings that point every address it names at these servers. */
    public static Map<String, String> settings() {
        Map<String, String> all = new LinkedHashMap<String, String>(sApp.settings());
        all.put("selrovel.upload.host", "lws://127.0.0.1:" + sMedia.port());
        all.put("selrovel.media.host", "http://127.0.0.1:" + sMedia.port());
        all.put("lwp.vipServer", sIm.httpUri());
        all.put("wk.log.host", "http://127.0.0.1:" + sApp.port() + "/log");
        return all;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        for (Map.Entry<String, String> e : settings().entrySet()) {
            System.out.println("-D" + e.getKey() + "=" + e.getValue());
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
