/*
 * Sends a request through HttpURLConnection and wraps the result in an Apache BasicHttpResponse.
 * The URL may be rewritten first, or rejected if the rewriter returns null. Request headers are
 * merged with the additional ones, and the timeout comes from the retry policy. POST writes the
 * body; every other method is sent with the connection's default, GET. The response carries the
 * status, a stream entity with length and type, and every header, and the caller reads the body
 * from the entity.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.RetryPolicy;
import com.alibaba.doraemon.request.UrlRewriter;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基于 HttpURLConnection 的 HttpStack
 */
public class HurlStack implements HttpStack {

    /** 没有重试策略时每次的超时 */
    private static final int DEFAULT_TIMEOUT_MS = 2500;

    /**
     * Optional; when null, URLs are used unchanged.
     */
    private UrlRewriter mUrlRewriter;

    public void setUrlRewriter(UrlRewriter urlRewriter) {
        mUrlRewriter = urlRewriter;
    }

    @Override
    public HttpResponse performRequest(VolleyRequest<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        String url = request.getUrl();
        if (mUrlRewriter != null) {
            String rewritten = mUrlRewriter.rewriteUrl(url);
            // A null rewrite means the URL is refused, and it fails as an IOException before any
            // connection is opened.
            if (rewritten == null) {
                throw new IOException("URL blocked by rewriter: " + url);
            }
            url = rewritten;
        }
        Map<String, String> headers = new HashMap<String, String>(request.getHeaders());
        // putAll runs after the copy, so additionalHeaders replace request headers with the same
        // name.
        headers.putAll(additionalHeaders);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        RetryPolicy retryPolicy = request.getRetryPolicy();
        // The one value is used for both connect and read timeout, e.g. 2500 ms each when there is
        // no policy.
        int timeoutMs = retryPolicy == null ? DEFAULT_TIMEOUT_MS : retryPolicy.getTimeoutMs();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx response comes back to the caller with its Location
        // header.
        connection.setInstanceFollowRedirects(false);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        byte[] body = request.getBody();
        // Only POST writes a body; for other methods getBody is read but not sent.
        if (request.getMethod() == VolleyRequest.POST) {
            connection.setRequestMethod("POST");
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
        }

        // This call sends the request if it has not been sent yet.
        int responseCode = connection.getResponseCode();
        if (responseCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, responseCode,
                connection.getResponseMessage());
        BasicHttpEntity entity = new BasicHttpEntity();
        InputStream in;
        // For error status codes getInputStream throws, so the error stream is used as the body
        // instead.
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
        }
        entity.setContent(in);
        // getContentLengthLong gives -1 when the length is unknown.
        entity.setContentLength(connection.getContentLengthLong());
        entity.setContentType(connection.getContentType());
        response.setEntity(entity);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key, which is skipped so only
            // real headers are copied.
            if (header.getKey() != null) {
                for (String value : header.getValue()) {
                    response.addHeader(header.getKey(), value);
                }
            }
        }
        return response;
    }
}
