package com.alibaba.wukong.im.utils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The im helpers: the base Utils (longValue, intValue, toInt, toLong ...) plus md5 and JSON.
 */
public class Utils extends com.alibaba.wukong.utils.Utils {

    /**
     * A null value gives the default.
     */
    public static int intValue(Integer i, int defaultValue) {
        return i == null ? defaultValue : i.intValue();
    }

    public static String md5(String text) {
        return text == null ? null : digestToHex(text.getBytes(Charset.forName("UTF-8")), ALGORITHM_MD5);
    }

    /**
     * A null map gives null; keys and values are written as strings.
     */
    public static String toJson(Map<?, ?> map) {
        if (map == null) {
            return null;
        }
        JSONObject object = new JSONObject();
        try {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                object.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        } catch (JSONException e) {
            return null;
        }
        return object.toString();
    }

    /**
     * An empty or unreadable string gives null.
     */
    public static Map<String, String> fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    public static List<String> toList(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<String>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Inserts the item into the ascending list at its place.
     */
    public static <T extends Comparable<? super T>> void sortAdd(List<T> list, T item) {
        int index = Collections.binarySearch(list, item);
        list.add(index < 0 ? -index - 1 : index, item);
    }

    /**
     * A path on this device (absolute or file://), not yet uploaded.
     */
    public static boolean isLocalUrl(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("/") || url.startsWith("file:"));
    }
}
