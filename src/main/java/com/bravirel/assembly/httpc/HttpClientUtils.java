package com.bravirel.assembly.httpc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.URI;

/**
 * 网络请求工具: one shared loopj client. Replies come back on the caller's looper.
 * A non-null token goes out as the "token" header.
 */
public class HttpClientUtils {
    private static final String TAG = "HttpClientUtils";

    /**
     * HttpClient keeps a running request's connection in its context, so each request gets its
     * own context over the shared one; requests at once would otherwise take each other's.
     */
    private static AsyncHttpClient mClient = new AsyncHttpClient() {
        @Override
        protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                            String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };

    static {
        mClient.setTimeout(15 * 1000);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        Log.i(TAG, "get:" + url);
        mClient.get(url, params, new Held(handler));
    }

    public static void get(String url, AsyncHttpResponseHandler handler, String token) {
        Log.i(TAG, "get:" + url);
        mClient.get(null, url, getHeaders(token), null, new Held(handler));
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler, String token) {
        Log.i(TAG, "post:" + url);
        mClient.post(null, url, getHeaders(token), params, null, new Held(handler));
    }

    private static Header[] getHeaders(String token) {
        if (token == null) {
            return null;
        }
        return new Header[]{new BasicHeader("token", token)};
    }

    /**
     * loopj 1.4.4 keeps a handler only weakly while its replies wait on the caller's looper, so a
     * handler nobody else holds (the callers' anonymous ones) can be collected first and its reply
     * is lost. This holds it until the looper has passed its finish message.
     */
    private static class Held implements ResponseHandlerInterface {
        private final AsyncHttpResponseHandler mHandler;
        private final Looper mLooper = Looper.myLooper();

        Held(AsyncHttpResponseHandler handler) {
            mHandler = handler;
        }

        public void sendFinishMessage() {
            mHandler.sendFinishMessage();
            if (mLooper != null) {
                new Handler(mLooper).post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.getRequestURI();
                    }
                });
            }
        }

        public void sendResponseMessage(HttpResponse response) throws IOException {
            mHandler.sendResponseMessage(response);
        }

        public void sendStartMessage() {
            mHandler.sendStartMessage();
        }

        public void sendProgressMessage(int bytesWritten, int bytesTotal) {
            mHandler.sendProgressMessage(bytesWritten, bytesTotal);
        }

        public void sendSuccessMessage(int statusCode, Header[] headers, byte[] body) {
            mHandler.sendSuccessMessage(statusCode, headers, body);
        }

        public void sendFailureMessage(int statusCode, Header[] headers, byte[] body, Throwable error) {
            mHandler.sendFailureMessage(statusCode, headers, body, error);
        }

        public void sendRetryMessage() {
            mHandler.sendRetryMessage();
        }

        public URI getRequestURI() {
            return mHandler.getRequestURI();
        }

        public Header[] getRequestHeaders() {
            return mHandler.getRequestHeaders();
        }

        public void setRequestURI(URI uri) {
            mHandler.setRequestURI(uri);
        }

        public void setRequestHeaders(Header[] headers) {
            mHandler.setRequestHeaders(headers);
        }

        public void setUseSynchronousMode(boolean sync) {
            mHandler.setUseSynchronousMode(sync);
        }
    }
}
