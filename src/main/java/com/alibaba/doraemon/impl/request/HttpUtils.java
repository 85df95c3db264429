/*
 * Helpers over Apache HttpResponse: one tests for a partial-content (206) reply, one reads a
 * single header.
 */
package com.alibaba.doraemon.impl.request;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpUtils {

    /**
     * 206 表示服务器按 Range 返回了部分内容
     */
    public static boolean isSupportRange(HttpResponse response) {
        // Only 206 counts; a 200 to a Range request is treated as the full body.
        return response.getStatusLine().getStatusCode() == 206;
    }

    /**
     * 头名不区分大小写，没有时返回 null
     */
    public static String getHeader(HttpResponse response, String name) {
        // When the header repeats, only the first value is returned.
        Header header = response.getFirstHeader(name);
        return header == null ? null : header.getValue();
    }
}
