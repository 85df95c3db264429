/*
 * Holds the File given at construction and returns it unchanged; the constructor does not check
 * that the file exists.
 */
package com.alibaba.doraemon.request;

import java.io.File;

/**
 * CacheClient 中已有的响应，body 在文件中
 */
public class Response {

    private final File mResponseBody;

    public Response(File responseBody) {
        mResponseBody = responseBody;
    }

    public File getResponseBody() {
        return mResponseBody;
    }
}
