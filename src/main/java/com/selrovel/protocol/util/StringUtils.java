/*
 * Null, empty and whitespace-only strings all count as empty.
 */
package com.selrovel.protocol.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
