package com.alibaba.wukong.auth;

import com.alibaba.wukong.sync.SyncTaskExecutor;
import com.selrovel.protocol.LwpEngine;
import com.selrovel.protocol.LwpManager;

/**
 * 长连接状态
 */
public class c {

    private volatile long mLastHeartbeat;

    private c() {
    }

    public static c b() {
        return InstanceHolder.sInstance;
    }

    public void init() {
        mLastHeartbeat = 0;
    }

    /**
     * Connected and authenticated.
     */
    public boolean isConnected() {
        LwpEngine engine = LwpManager.getInstance().getEngine();
        return engine != null && engine.isConnected();
    }

    /**
     * 心跳: 记下时间
     */
    public void c() {
        mLastHeartbeat = System.currentTimeMillis();
    }

    /**
     * 心跳: 连接正常时接着发存下的同步请求
     */
    public void d() {
        if (isConnected()) {
            SyncTaskExecutor.getInstance().start();
        }
    }

    public long getLastHeartbeat() {
        return mLastHeartbeat;
    }

    static class InstanceHolder {
        static c sInstance = new c();
    }
}
