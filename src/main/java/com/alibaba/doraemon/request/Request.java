/*
 * Holds only the URL given at construction; equals and hashCode come from Object.
 */
package com.alibaba.doraemon.request;

/**
 * 对外的请求描述，CacheClient 以它为键
 */
public class Request {

    private final String mUrl;

    public Request(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
