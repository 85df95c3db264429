// Stand-in for afinal's FinalHttp (net.tsz.afinal), which no registry serves. download() runs a
// plain HttpURLConnection on a background thread and reports on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Saves url to target. With isResume an existing file is continued with a Range request.
     */
    public void download(final String url, final String target, final boolean isResume,
            final AjaxCallBack<File> callBack) {
        // The stub starts a bare thread and returns nothing, and it never calls the callback's
        // onStart. afinal returns an HttpHandler that can stop the download, and it calls onStart
        // before loading.
        new Thread("FinalHttp-download") {
            @Override
            public void run() {
                final File file = new File(target);
                try {
                    long start = isResume && file.exists() ? file.length() : 0;
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (start > 0) {
                        conn.setRequestProperty("Range", "bytes=" + start + "-");
                    }
                    final int code = conn.getResponseCode();
                    if (code >= 300) {
                        fail(callBack, new Exception("HTTP " + code), code, conn.getResponseMessage());
                        return;
                    }
                    boolean append = start > 0 && code == HttpURLConnection.HTTP_PARTIAL;
                    final long total = (append ? start : 0) + conn.getContentLength();
                    long current = append ? start : 0;
                    long lastReport = 0;
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file, append);
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        current += n;
                        long now = SystemClock.uptimeMillis();
                        if (callBack.isProgress() && now - lastReport >= callBack.getRate()) {
                            lastReport = now;
                            final long done = current;
                            mHandler.post(new Runnable() {
                                public void run() {
                                    callBack.onLoading(total, done);
                                }
                            });
                        }
                    }
                    out.close();
                    in.close();
                    mHandler.post(new Runnable() {
                        public void run() {
                            callBack.onSuccess(file);
                        }
                    });
                } catch (Exception e) {
                    fail(callBack, e, 0, e.getMessage());
                }
            }
        }.start();
    }

    private void fail(final AjaxCallBack<File> callBack, final Throwable t, final int errorNo,
            final String msg) {
        mHandler.post(new Runnable() {
            public void run() {
                callBack.onFailure(t, errorNo, msg);
            }
        });
    }
}
