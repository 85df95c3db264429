/*
 * Static helpers for message digests and hex conversion, URL encoding, null-to-default unboxing,
 * lenient number parsing and time-based ids. digestToHex chains digest and bytes2Hex, so a null
 * input yields null at each step rather than an exception. The parsing and unboxing helpers map
 * null, empty or unparsable input to 0 or false.
 */
package com.alibaba.wukong.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通用的一些逻辑
 */
public class Utils {

    /**
     * Counter mixed into uuid results; uuid keeps the value it adds within 1..1000.
     */
    private static AtomicInteger mSeq = new AtomicInteger();

    /**
     * 摘要算法类型：MD5
     */
    public static final String ALGORITHM_MD5 = "MD5";

    public static String digestToHex(byte[] srcData, String algorithm) {
        return bytes2Hex(digest(srcData, algorithm));
    }

    public static byte[] digest(byte[] srcData, String algorithm) {
        byte[] data = null;
        if (srcData == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            data = digest.digest(srcData);

        } catch (GeneralSecurityException e) {
            // An unknown algorithm name surfaces as an unchecked IllegalStateException, so callers
            // need no checked-exception handling.
            throw new IllegalStateException("Security exception", e);
        }
        return data;
    }

    public static String bytes2Hex(byte[] data) {
        String result = null;
        // Null or empty input returns null, not an empty string.
        if (data != null && data.length > 0) {
            StringBuilder sb = new StringBuilder(data.length << 1);
            for (byte byteData : data) {
                // Pads single-digit values so every byte gives two lowercase characters, e.g. 0x0A
                // becomes "0a" rather than "a".
                if ((byteData & 0xFF) < 0x10) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(0xFF & byteData));
            }
            result = sb.toString();
        }
        return result;
    }

    public static byte[] hex2Bytes(String hex) {
        byte[] result = null;
        if (hex != null && hex.length() > 0) {
            // An odd trailing character is ignored, so "abc" gives one byte, 0xab. Each pair
            // parses as 0..255 and byteValue wraps it, so "ff" becomes -1. A non-hex pair throws
            // NumberFormatException.
            int length = hex.length() / 2;
            result = new byte[length];
            for (int index = 0; index < length; index++) {
                String byteString = hex.substring(index * 2, index * 2 + 2);
                byte byteValue = Integer.valueOf(byteString, 16).byteValue();
                result[index] = byteValue;
            }
        }
        return result;
    }

    public static String utf8Encode(String str) {
        if (str == null) {
            return null;
        }
        try {
            // Form-style encoding: spaces become "+" and other unsafe characters become %XX of
            // their UTF-8 bytes. If encoding fails, the input is returned unchanged.
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    public static long longValue(Long l) {
        return l == null ? 0 : l.longValue();
    }

    public static int intValue(Integer i) {
        return i == null ? 0 : i.intValue();
    }

    public static boolean booleanValue(Boolean b) {
        return b == null ? false : b.booleanValue();
    }

    /**
     * 每毫秒支持最大1000个并发请求
     */
    public synchronized static long uuid() {
        // Once the counter reaches 1000 it resets, so the added value stays within 1..1000.
        // synchronized keeps the reset and the increment together. Example: at 1700 ms with mSeq
        // at 1000, the result is 1700 * 1000 + 1 = 1700001.
        mSeq.compareAndSet(1000, 0);
        return System.currentTimeMillis() * 1000 + mSeq.incrementAndGet();
    }

    public static int toInt(String value) {
        int ret = 0;
        if (!TextUtils.isEmpty(value)) {
            try {
                // Null, empty or unparsable text such as "12a" returns 0; toLong does the same for
                // longs.
                ret = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }
        return ret;
    }

    public static long toLong(String value) {
        long ret = 0L;
        if (!TextUtils.isEmpty(value)) {
            try {
                ret = Long.parseLong(value);
            } catch (NumberFormatException e) {
            }
        }
        return ret;
    }
}
