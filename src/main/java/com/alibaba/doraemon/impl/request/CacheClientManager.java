/*
 * Serves two CacheClients that store responses as files in the app cache directory, one under
 * request and one under request_tmp. Each request maps to one file named by the hex hashCode of
 * its URL. onReadData wraps an existing file in a Response, and onRemoveData deletes it.
 * onSaveData parses the header bytes as a JSON object. It appends when there is a Content-Range
 * header and overwrites the file otherwise. Paths come from Doraemon.getContext, so Doraemon.init
 * must run first.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.Response;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 提供默认的 CacheClient（应用缓存目录下 request）和临时的 CacheClient（request_tmp）
 */
public class CacheClientManager {

    private static final CacheClientManager sInstance = new CacheClientManager();

    /**
     * Both clients are created with the manager and differ only in directory name.
     */
    private final CacheClient mDefaultCacheClient = new FileCacheClient("request");
    private final CacheClient mTmpCacheClient = new FileCacheClient("request_tmp");

    public static CacheClientManager getInstance() {
        return sInstance;
    }

    public CacheClient getDefaultCacheClient() {
        return mDefaultCacheClient;
    }

    public CacheClient getTmpCacheClient() {
        return mTmpCacheClient;
    }

    /**
     * 每个 url 一个文件；响应头带 Content-Range（续传）时追加，否则覆盖
     */
    static class FileCacheClient implements CacheClient {

        private final String mDirName;

        FileCacheClient(String dirName) {
            mDirName = dirName;
        }

        @Override
        public Response onReadData(Request request) {
            File file = getFile(request);
            // Returns null when nothing is saved for the URL or the path is a directory.
            return file.isFile() ? new Response(file) : null;
        }

        @Override
        public void onRemoveData(Request request) {
            getFile(request).delete();
        }

        @Override
        public boolean onSaveData(Request request, InputStream data, long length, byte[] headers) {
            boolean append = false;
            // The header bytes are decoded with the platform default charset and must form a JSON
            // object whose keys are header names.
            Map<String, Object> headerMap = JSON.parseObject(new String(headers));
            for (String name : headerMap.keySet()) {
                // Matches the name case-insensitively, so "content-range" also turns on append
                // mode.
                append |= "Content-Range".equalsIgnoreCase(name);
            }
            File file = getFile(request);
            file.getParentFile().mkdirs();
            try {
                // In append mode new bytes follow what an earlier partial download saved;
                // otherwise the file is truncated first.
                OutputStream out = new FileOutputStream(file, append);
                try {
                    byte[] buf = new byte[4096];
                    int n;
                    // Copies in 4096-byte chunks until end of stream. The input stream is not
                    // closed here.
                    while ((n = data.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
                return true;
            } catch (IOException e) {
                VolleyLog.e("save " + request.getUrl() + " failed: " + e.getMessage());
                return false;
            }
        }

        private File getFile(Request request) {
            File dir = new File(Doraemon.getContext().getCacheDir(), mDirName);
            // The directory is resolved fresh on each call; only onSaveData creates it.
            return new File(dir, Integer.toHexString(request.getUrl().hashCode()));
        }
    }
}
