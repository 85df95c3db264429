/*
 * Streams a PooledByteBuffer from the start, keeping its own read position. Several streams over
 * one buffer each keep separate positions. closeByteBuffer returns the buffer's array to the pool,
 * and reads after that throw.
 */
package com.alibaba.doraemon.image.memory;

import java.io.InputStream;

public class PooledByteBufferInputStream extends InputStream {

    private final PooledByteBuffer mBuffer;
    private int mOffset = 0;

    public PooledByteBufferInputStream(PooledByteBuffer buffer) {
        mBuffer = buffer;
    }

    @Override
    public int read() {
        byte[] one = new byte[1];
        // Masks to 0-255 so a data byte 0xFF is not mistaken for the -1 end marker.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        int n = mBuffer.read(mOffset, buffer, offset, length);
        // The position moves only when bytes were read, so -1 at the end leaves it unchanged.
        if (n > 0) {
            mOffset += n;
        }
        return n;
    }

    @Override
    public int available() {
        // Counts the bytes left from the current position to the buffer's size.
        return mBuffer.size() - mOffset;
    }

    /**
     * 关闭流并释放底层数据
     */
    public void closeByteBuffer() {
        mBuffer.close();
    }
}
