/*
 * Creates PooledByteBufferOutputStreams.
 */
package com.alibaba.doraemon.image.memory;

public class PooledByteBufferFactory {

    public PooledByteBufferOutputStream newOutputStream(int initialCapacity) {
        return new PooledByteBufferOutputStream(initialCapacity);
    }
}
