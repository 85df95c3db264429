/*
 * Shares one size-sorted pool of spare byte arrays across the process; both methods lock the
 * class, so the list and its running byte total always change together.
 */
package com.alibaba.doraemon.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 字节数组池：还回来的数组按大小排序保存（总量有上限），getBuf 取最小的够用的一个
 */
public class ByteArrayPool {

    private static final int SIZE_LIMIT = 256 * 1024;

    private static final List<byte[]> sBuffers = new ArrayList<byte[]>();
    private static int sCurrentSize = 0;

    public static synchronized byte[] getBuf(int len) {
        // Because the list is in ascending order, the first fit is also the smallest fit. The
        // array returned may be longer than len, e.g. a request for 100 bytes can get a 4096-byte
        // array.
        for (int i = 0; i < sBuffers.size(); i++) {
            byte[] buf = sBuffers.get(i);
            if (buf.length >= len) {
                sCurrentSize -= buf.length;
                sBuffers.remove(i);
                return buf;
            }
        }
        return new byte[len];
    }

    public static synchronized void returnBuf(byte[] buf) {
        // Null and any array larger than the whole cap are not pooled.
        if (buf == null || buf.length > SIZE_LIMIT) {
            return;
        }
        int i = 0;
        while (i < sBuffers.size() && sBuffers.get(i).length < buf.length) {
            i++;
        }
        sBuffers.add(i, buf);
        sCurrentSize += buf.length;
        // 超出上限时丢掉最小的
        while (sCurrentSize > SIZE_LIMIT) {
            sCurrentSize -= sBuffers.remove(0).length;
        }
    }
}
