package com.bravirel.assembly.httpc;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * 网络请求工具: one shared loopj client. Replies come back on the caller's looper.
 * A non-null token goes out as the "token" header.
 */
public class HttpClientUtils {
    private static final String TAG = "HttpClientUtils";

    private static AsyncHttpClient mClient = new AsyncHttpClient();

    static {
        mClient.setTimeout(15 * 1000);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        Log.i(TAG, "get:" + url);
        mClient.get(url, params, handler);
    }

    public static void get(String url, AsyncHttpResponseHandler handler, String token) {
        Log.i(TAG, "get:" + url);
        mClient.get(null, url, getHeaders(token), null, handler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler, String token) {
        Log.i(TAG, "post:" + url);
        mClient.post(null, url, getHeaders(token), params, null, handler);
    }

    private static Header[] getHeaders(String token) {
        if (token == null) {
            return null;
        }
        return new Header[]{new BasicHeader("token", token)};
    }
}
