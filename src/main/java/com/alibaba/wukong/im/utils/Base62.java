package com.alibaba.wukong.im.utils;

/**
 * Base62 text of a number (0-9, a-z, A-Z), used for short local ids.
 */
public class Base62 {

    private static final char[] DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * The number is read as unsigned, so negative ids also give a text; 0 gives "0".
     */
    public static String encode(long value) {
        if (value == 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        long rest = value;
        while (rest != 0) {
            int digit = (int) Long.remainderUnsigned(rest, DIGITS.length);
            sb.append(DIGITS[digit]);
            rest = Long.divideUnsigned(rest, DIGITS.length);
        }
        return sb.reverse().toString();
    }
}
