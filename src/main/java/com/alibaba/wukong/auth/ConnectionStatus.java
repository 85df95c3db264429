/*
 * Process-wide view of the long connection. Whether it is connected is read live from the current
 * LwpEngine and never cached, while the time of the last heartbeat is kept here and reset by init.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.sync.SyncTaskExecutor;
import com.selrovel.protocol.LwpEngine;
import com.selrovel.protocol.LwpManager;

/**
 * 长连接状态
 */
public class ConnectionStatus {

    /**
     * Epoch milliseconds; 0 means no heartbeat since init.
     */
    private volatile long mLastHeartbeat;

    private ConnectionStatus() {
    }

    public static ConnectionStatus getInstance() {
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
        // When there is no engine yet, the connection counts as not connected.
        return engine != null && engine.isConnected();
    }

    /**
     * 心跳: 记下时间
     */
    public void recordHeartbeat() {
        mLastHeartbeat = System.currentTimeMillis();
    }

    /**
     * 心跳: 连接正常时接着发存下的同步请求
     */
    public void resumeSync() {
        // When not connected, nothing happens, and a later call has to try again.
        if (isConnected()) {
            SyncTaskExecutor.getInstance().start();
        }
    }

    public long getLastHeartbeat() {
        return mLastHeartbeat;
    }

    static class InstanceHolder {
        static ConnectionStatus sInstance = new ConnectionStatus();
    }
}
