/*
 * Read-only, fixed-size view over an array taken from ByteArrayPool. The valid length is mSize,
 * which may be less than the array's length. close gives the array back to the pool, and any read
 * afterwards throws. Reads and close are synchronized, so a read cannot see the array being
 * returned halfway through.
 */
package com.alibaba.doraemon.image.memory;

import com.alibaba.doraemon.utils.ByteArrayPool;

/**
 * 数组来自 ByteArrayPool 的只读数据，close 后数组还回池中
 */
public class PooledByteBuffer {

    private byte[] mBuf;
    private final int mSize;

    PooledByteBuffer(byte[] buf, int size) {
        mBuf = buf;
        mSize = size;
    }

    public int size() {
        return mSize;
    }

    /**
     * 从 offset 起读最多 length 个字节，返回读到的个数，已到末尾返回 -1
     */
    public synchronized int read(int offset, byte[] dst, int dstOffset, int length) {
        if (mBuf == null) {
            throw new IllegalStateException("closed");
        }
        // Reading at or past the end returns -1, as InputStream does.
        if (offset >= mSize) {
            return -1;
        }
        // With mSize 10, offset 6 and length 8, n = 4, the four bytes left.
        int n = Math.min(length, mSize - offset);
        System.arraycopy(mBuf, offset, dst, dstOffset, n);
        return n;
    }

    public synchronized void close() {
        // The array goes back to the pool, and clearing the field makes later reads throw.
        ByteArrayPool.returnBuf(mBuf);
        mBuf = null;
    }
}
