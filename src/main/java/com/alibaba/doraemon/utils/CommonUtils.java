/*
 * Two small helpers: one turns a string map into JSON with fastjson, and one formats epoch
 * milliseconds as local time down to the millisecond.
 */
package com.alibaba.doraemon.utils;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class CommonUtils {

    public static String map2JSONString(Map<String, String> map) {
        return JSON.toJSONString(map);
    }

    /**
     * 如 2015-06-01 12:30:45.123
     */
    public static String getDateWithMillis(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }
}
