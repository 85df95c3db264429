/*
 * Parses the URL with Android's Uri and looks up the last path segment in the JDK's
 * filename-to-type table.
 */
package com.alibaba.doraemon.utils;

import android.net.Uri;

import java.net.URLConnection;

public class UrlUtil {

    /**
     * 按 url 路径的扩展名推断 MIME 类型，推断不出时返回 ""（不会返回 null）
     */
    public static String getMimeType(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        String type = name == null ? null : URLConnection.guessContentTypeFromName(name);
        return type == null ? "" : type;
    }
}
