package com.alibaba.wukong;

/**
 * 长连接状态监听，参见{@link WKManager#registerConnectionListener(ConnectionListener)}
 */
public interface ConnectionListener {

    /**
     * 连接建立
     */
    void onConnected();

    /**
     * 连接断开
     *
     * @param errorType 断开原因
     */
    void onDisconnected(String errorType);
}
