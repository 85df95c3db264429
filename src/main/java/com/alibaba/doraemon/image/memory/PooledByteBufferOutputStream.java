/*
 * Collects written bytes in an array from ByteArrayPool. When the array fills, it takes a larger
 * one, copies the bytes over and returns the old one. toByteBuffer copies the current content into
 * a new pooled array, so the stream can keep being written or be closed on its own. close returns
 * the stream's array.
 */
package com.alibaba.doraemon.image.memory;

import com.alibaba.doraemon.utils.ByteArrayPool;

import java.io.OutputStream;

/**
 * 写入池化数组（不够时换更大的），toByteBuffer 得到当前内容的一份拷贝
 */
public class PooledByteBufferOutputStream extends OutputStream {

    private byte[] mBuf;
    private int mCount = 0;

    PooledByteBufferOutputStream(int initialCapacity) {
        // Never asks the pool for less than 16 bytes.
        mBuf = ByteArrayPool.getBuf(Math.max(initialCapacity, 16));
    }

    @Override
    public void write(int oneByte) {
        write(new byte[]{(byte) oneByte}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) {
        if (mCount + count > mBuf.length) {
            // Grows to twice the length or to the needed size, whichever is larger. With length 16
            // holding 10 bytes, writing 20 gives max(32, 30) = 32.
            byte[] bigger = ByteArrayPool.getBuf(Math.max(mBuf.length * 2, mCount + count));
            System.arraycopy(mBuf, 0, bigger, 0, mCount);
            ByteArrayPool.returnBuf(mBuf);
            mBuf = bigger;
        }
        System.arraycopy(buffer, offset, mBuf, mCount, count);
        mCount += count;
    }

    public PooledByteBuffer toByteBuffer() {
        // The copy is kept apart from mBuf, and mCount is passed as the size because the pooled
        // array may be longer.
        byte[] copy = ByteArrayPool.getBuf(mCount);
        System.arraycopy(mBuf, 0, copy, 0, mCount);
        return new PooledByteBuffer(copy, mCount);
    }

    @Override
    public void close() {
        // The null check makes a second close do nothing.
        if (mBuf != null) {
            ByteArrayPool.returnBuf(mBuf);
            mBuf = null;
        }
    }
}
