/*
 * Process-wide singleton that holds one shared PooledByteBufferFactory.
 */
package com.alibaba.doraemon.image.memory;

public class PoolFactory {

    private static final PoolFactory sInstance = new PoolFactory();
    /**
     * Created with the singleton and never replaced, so all callers share it.
     */
    private final PooledByteBufferFactory mPooledByteBufferFactory = new PooledByteBufferFactory();

    public static PoolFactory getInstance() {
        return sInstance;
    }

    public PooledByteBufferFactory getPooledByteBufferFactory() {
        return mPooledByteBufferFactory;
    }
}
