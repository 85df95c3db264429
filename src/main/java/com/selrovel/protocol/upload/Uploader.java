/*
 * Uploads one file from a worker thread started by uploadFile and reports progress, success or
 * failure through OnFileUploadListener. run fills in the upload id and fragment size,
 * sendFragments posts the file one fragment at a time, and commit posts the fragment count and
 * options and parses the reply into a map. Progress lives in the shared UploaderExtra, so a failed
 * upload keeps its id and next index and can be resumed with them. For a streaming upload,
 * commitStreaming, called from another thread, sets mCommitted and wakes the loop that is waiting
 * for the file to grow.
 */
package com.selrovel.protocol.upload;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads one file over http on its own thread: fragments of UpFrag bytes to "/upload/frag",
 * then "/upload/commit", whose answer (form-encoded, keys up-uri and up-hd) goes to onSuccess.
 * A streaming upload sends fragments while the file grows and commits after commitStreaming.
 */
public class Uploader implements Runnable {

    private static final String TAG = "Uploader";

    /**
     * System property naming the upload host; an lws:// address is reached over http.
     */
    public static final String UPLOAD_HOST_PROPERTY = "selrovel.upload.host";
    private static final String LWS_SCHEME = "lws://";
    /**
     * 65536 bytes, used whenever UpFrag is zero or negative.
     */
    private static final int DEFAULT_FRAG = 64 * 1024;
    /**
     * How long a streaming upload waits for the file to grow before looking again.
     */
    private static final long STREAM_POLL_MS = 100;

    /**
     * Callbacks run on the upload thread; onUploadProcess gets the file length at that moment as
     * total and the bytes sent so far as offset.
     */
    public interface OnFileUploadListener {
        void onSuccess(Map<String, String> resMapping);

        void onFailed(UploaderExtra extra, ErrorMsg.EStatus errorStatus);

        void onUploadProcess(UploaderExtra extra, int total, int offset);
    }

    private final String mUrl;
    private final boolean mStreaming;
    private final UploaderExtra mExtra;
    /**
     * Milliseconds, used as both connect and read timeout of every request; volatile because
     * commitStreaming changes it from another thread.
     */
    private volatile int mTimeout;
    /**
     * Replaced by commitStreaming, so later progress and the commit result of a streaming upload
     * go to the listener given there.
     */
    private volatile OnFileUploadListener mListener;
    /**
     * Written by commitStreaming and read outside the lock by sendFragments, hence volatile.
     */
    private volatile boolean mCommitted;

    private Uploader(String url, int timeout, boolean streaming, UploaderExtra extra, OnFileUploadListener listener) {
        mUrl = url;
        mTimeout = timeout;
        mStreaming = streaming;
        mExtra = extra;
        mListener = listener;
    }

    /**
     * A set system property wins over the url argument. The Uploader is returned with its thread
     * already started.
     */
    public static Uploader uploadFile(String url, int timeout, boolean streaming, UploaderExtra extra, OnFileUploadListener listener) {
        String host = System.getProperty(UPLOAD_HOST_PROPERTY, url);
        if (host.startsWith(LWS_SCHEME)) {
            host = "http://" + host.substring(LWS_SCHEME.length());
        }
        Uploader uploader = new Uploader(host, timeout, streaming, extra, listener);
        new Thread(uploader, TAG).start();
        return uploader;
    }

    /**
     * Ends a streaming upload: the rest of the file is sent, then the upload is committed and the
     * result goes to listener.
     */
    public void commitStreaming(int timeout, OnFileUploadListener listener) {
        // Setting the flag under the same monitor that sendFragments waits on means the worker
        // either sees it before waiting or is woken by notifyAll.
        synchronized (this) {
            mTimeout = timeout;
            mListener = listener;
            mCommitted = true;
            notifyAll();
        }
    }

    @Override
    public void run() {
        if (mExtra == null || TextUtils.isEmpty(mExtra.getFilePath())) {
            Log.e(TAG, "[Uploader] no file to upload");
            mListener.onFailed(mExtra, ErrorMsg.EStatus.PARAM_ERROR);
            return;
        }
        // A fresh upload gets its id here; a resumed one keeps id, next index and fragment size.
        if (TextUtils.isEmpty(mExtra.getUpId())) {
            // 32 hex characters, sent unencoded as upid in every request.
            mExtra.setUpId(UUID.randomUUID().toString().replace("-", ""));
            mExtra.setUpIdx(0);
        }
        if (mExtra.getUpFrag() <= 0) {
            mExtra.setUpFrag(DEFAULT_FRAG);
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(mExtra.getFilePath(), "r");
            sendFragments(file);
            // commit runs only after the last fragment was sent, and its map goes to whichever
            // listener is current by then.
            mListener.onSuccess(commit());
        } catch (FileNotFoundException e) {
            Log.e(TAG, "[Uploader] can not read " + mExtra.getFilePath(), e);
            mListener.onFailed(mExtra, ErrorMsg.EStatus.FILE_ERROR);
        } catch (StatusException e) {
            Log.e(TAG, "[Uploader] refused " + e.getMessage());
            // the server lost or rejected this upload, so the next attempt starts from the beginning
            mExtra.setUpId(null);
            mExtra.setUpIdx(0);
            mListener.onFailed(mExtra, ErrorMsg.EStatus.SERVER_ERROR);
        } catch (IOException e) {
            // UpIdx here is the fragment that failed, since it is advanced only after a successful
            // post.
            Log.e(TAG, "[Uploader] failed at fragment " + mExtra.getUpIdx(), e);
            mListener.onFailed(mExtra, ErrorMsg.EStatus.NETWORK_ERROR);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * The offset is always UpIdx times the fragment size, so every fragment but the last must be
     * full, and a short one is sent only when no more data will come. With 65536-byte fragments
     * and a finished 150000-byte file, fragments 0 and 1 are full, fragment 2 carries 18928 bytes,
     * then offset 196608 passes the length and the loop returns with UpIdx 3. A resume must keep
     * the UpFrag it started with.
     */
    private void sendFragments(RandomAccessFile file) throws IOException {
        int frag = mExtra.getUpFrag();
        byte[] buffer = new byte[frag];
        while (true) {
            // read before the length, so a commit seen here covers every byte written before it
            boolean last = !mStreaming || mCommitted;
            long length = file.length();
            long offset = (long) mExtra.getUpIdx() * frag;
            // A full fragment is ready, or this is the last pass and a tail remains; an empty
            // finished file sends nothing and commits zero fragments.
            if (length - offset >= frag || (last && length > offset)) {
                int size = (int) Math.min(frag, length - offset);
                file.seek(offset);
                file.readFully(buffer, 0, size);
                post("frag", "&idx=" + mExtra.getUpIdx(), buffer, size);
                mExtra.setUpIdx(mExtra.getUpIdx() + 1);
                mListener.onUploadProcess(mExtra, (int) length, (int) (offset + size));
            } else if (last) {
                return;
            } else {
                synchronized (this) {
                    try {
                        if (!mCommitted) {
                            wait(STREAM_POLL_MS);
                        }
                    } catch (InterruptedException e) {
                        // Becomes an IOException, so run reports it as NETWORK_ERROR.
                        throw new InterruptedIOException("streaming upload interrupted");
                    }
                }
            }
        }
    }

    /**
     * The reply is form-encoded; pairs without '=' or with an empty key are dropped and a repeated
     * key keeps its last value, so "up-uri=a%2Fb&up-hd=1" yields up-uri "a/b" and up-hd "1".
     */
    private Map<String, String> commit() throws IOException {
        StringBuilder query = new StringBuilder("&frags=").append(mExtra.getUpIdx());
        appendParam(query, "name", new File(mExtra.getFilePath()).getName());
        appendParam(query, "mime", mExtra.getMimeType());
        appendParam(query, "mediaid", String.valueOf(mExtra.isMediaId()));
        appendParam(query, "hd", String.valueOf(mExtra.isHd()));
        appendParam(query, "private", String.valueOf(mExtra.isPrivate()));
        appendParam(query, "webp2jpg", String.valueOf(mExtra.isWebpToJpg()));
        // Extra parameters follow the fixed ones in HashMap order; a key equal to a fixed name is
        // sent twice.
        for (Map.Entry<String, String> entry : mExtra.getParameters().entrySet()) {
            appendParam(query, entry.getKey(), entry.getValue());
        }
        String body = post("commit", query.toString(), new byte[0], 0);
        Map<String, String> result = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    /**
     * A null value drops the whole pair; name and value are UTF-8 URL-encoded.
     */
    private static void appendParam(StringBuilder query, String name, String value) throws IOException {
        if (value != null) {
            query.append('&').append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
    }

    /**
     * The query must start with '&' because it is appended after upid. Fixed-length streaming mode
     * requires exactly size bytes to be written, and a commit sends zero. Any status other than
     * 200 throws StatusException; otherwise the whole response is returned as UTF-8 text.
     */
    private String post(String action, String query, byte[] body, int size) throws IOException {
        URL url = new URL(mUrl + "/upload/" + action + "?upid=" + mExtra.getUpId() + query);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(size);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            if (mExtra.getUserAgent() != null) {
                conn.setRequestProperty("User-Agent", mExtra.getUserAgent());
            }
            if (mExtra.getToken() != null) {
                conn.setRequestProperty("token", mExtra.getToken());
            }
            OutputStream out = conn.getOutputStream();
            out.write(body, 0, size);
            out.close();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new StatusException(action + " " + code + " " + conn.getResponseMessage());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                text.write(buffer, 0, n);
            }
            in.close();
            return text.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The server answered, but not with 200.
     */
    private static class StatusException extends IOException {
        StatusException(String message) {
            super(message);
        }
    }
}
