/*
 * Converts request headers and extras between maps and the JSON strings stored with sync requests,
 * and decodes a stored payload back into call arguments. The two map directions are asymmetric: a
 * null map is written as null, but a null or empty string is read back as an empty map, never as
 * null.
 */
package com.alibaba.wukong.sync;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import com.selrovel.pack.common.CastFactory;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 请求头和附加信息与数据库字符串之间的转换
 *
 */
public class SyncArgsParser {

    private SyncArgsParser() {
    }

    public static Map<String, String> parseHeaders(String headers) {
        return fromJson(headers);
    }

    public static String headersToString(Map<String, String> headers) {
        return toJson(headers);
    }

    public static Map<String, String> parseExtras(String extras) {
        return fromJson(extras);
    }

    public static String extrasToString(Map<String, String> extras) {
        return toJson(extras);
    }

    /**
     * The call's arguments from a stored payload (pack), one per type. A null payload or one that
     * does not decode gives null.
     */
    public static Object[] parseArgs(byte[] payload, Type[] types) {
        // Decoding needs the parameter types, so a null payload or a null type array gives null.
        if (payload == null || types == null) {
            return null;
        }
        try {
            // The same "p" cast that packs the arguments in SyncEngine.enqueue reads them back,
            // one object per type.
            return CastFactory.getCast("p").cast(payload, types);
        } catch (Exception e) {
            Log.w("SyncArgsParser", "parse args error", e);
            return null;
        }
    }

    /**
     * A null map is stored as null.
     */
    private static String toJson(Map<String, String> map) {
        return map == null ? null : new JSONObject(map).toString();
    }

    /**
     * An empty or unreadable string gives an empty map.
     */
    private static Map<String, String> fromJson(String json) {
        // The map is created first, so every path returns a non-null map.
        Map<String, String> map = new HashMap<String, String>();
        if (TextUtils.isEmpty(json)) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, before any key is copied, so a bad
            // string is logged and yields an empty map.
            Log.e("SyncArgsParser", "parse error " + json, e);
        }
        return map;
    }
}
