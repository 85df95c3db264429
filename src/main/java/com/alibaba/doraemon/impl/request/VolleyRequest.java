/*
 * Carries what the network layer needs to run one request: a method code, the public Request that
 * supplies the URL, the retry policy, headers, body, cache settings, progress reporting and a
 * cancel flag. Setters fill in optional state before execution, and plain getters expose it.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RetryPolicy;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络层使用的请求：方法、头、body、重试策略、缓存、断点续传与进度
 */
public class VolleyRequest<T> {

    /**
     * Method codes stored in mMethod; the constructor does not check that the value it gets is one
     * of them.
     */
    public static final int GET  = 0;
    public static final int POST = 1;

    public interface ProgressListener {
        void onProgress(long total, long current);
    }

    private final int mMethod;
    private final Request mRequest;
    private final RetryPolicy mRetryPolicy;
    /**
     * Created empty and never replaced; getHeaders returns this same instance, so headers are
     * added by changing it.
     */
    private final Map<String, String> mHeaders = new HashMap<String, String>();
    private byte[] mBody;
    private Object mTag;
    private CacheClient mCacheClient;
    private Cache.Entry mCacheEntry;
    private ProgressListener mProgressListener;
    /**
     * Caching is on unless setShouldCache(false) is called.
     */
    private boolean mShouldCache = true;
    /**
     * Off by default; changed only through setSurpportRange.
     */
    private boolean mSurpportRange = false;
    /**
     * Volatile because cancel and isCanceled can run on different threads; InputStreamWrapper
     * checks it before every bulk read.
     */
    private volatile boolean mCanceled = false;
    private long mStartTime;
    private String mRedirectUrl;

    public VolleyRequest(int method, Request request, RetryPolicy retryPolicy) {
        mMethod = method;
        mRequest = request;
        mRetryPolicy = retryPolicy;
    }

    public int getMethod() {
        return mMethod;
    }

    public Request getRequest() {
        return mRequest;
    }

    public String getUrl() {
        // Always the wrapped Request's URL; a redirect URL stored with setRedirectUrl does not
        // change what this returns.
        return mRequest.getUrl();
    }

    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    /**
     * Returns the live map, not a copy, so later changes by a caller show up in the request.
     */
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    public void setBody(byte[] body) {
        mBody = body;
    }

    public byte[] getBody() throws AuthFailureError {
        return mBody;
    }

    /**
     * Returns the same array as getBody; no separate POST encoding is done here.
     */
    public byte[] getPostBody() throws AuthFailureError {
        return getBody();
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public void setCacheClient(CacheClient cacheClient) {
        mCacheClient = cacheClient;
    }

    /**
     * 为 null 时使用 CacheClientManager 的默认 CacheClient
     */
    public CacheClient getCacheClient() {
        return mCacheClient;
    }

    public void setCacheEntry(Cache.Entry entry) {
        mCacheEntry = entry;
    }

    public Cache.Entry getCacheEntry() {
        return mCacheEntry;
    }

    public void setShouldCache(boolean shouldCache) {
        mShouldCache = shouldCache;
    }

    public boolean shouldCache() {
        return mShouldCache;
    }

    public void setSurpportRange(boolean surpportRange) {
        mSurpportRange = surpportRange;
    }

    public boolean isSurpportRange() {
        return mSurpportRange;
    }

    public void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * Does nothing when no listener is set; otherwise the listener runs on the calling thread.
     */
    public void deliverProgress(long total, long current) {
        if (mProgressListener != null) {
            mProgressListener.onProgress(total, current);
        }
    }

    /**
     * Only raises the flag, and no method clears it. A read already under way ends at its next
     * InputStreamWrapper check with an IOException.
     */
    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setRedirectUrl(String redirectUrl) {
        mRedirectUrl = redirectUrl;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    /**
     * 请求在网络层就已结束（如 not-modified）
     */
    public void finish(String tag) {
        // Only writes a debug line through VolleyLog, so nothing shows unless VolleyLog.DEBUG is
        // true.
        VolleyLog.d("finish " + getUrl() + " by " + tag);
    }
}
