package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

/**
 * 消息服务
 */
public interface MessageService {

    /**
     * 注册消息监听，新消息、删除和变化都会通知
     */
    void addMessageListener(MessageListener listener);

    void removeMessageListener(MessageListener listener);

    /**
     * 删除消息，服务端和本地
     *
     * @param callback   结果
     * @param cid        会话id
     * @param messageIds 消息id
     */
    void removeMessages(Callback<Void> callback, String cid, Long... messageIds);

    /**
     * 只删除本地消息
     */
    void removeLocalMessages(Callback<Void> callback, String cid, Long... messageIds);

    /**
     * 设置消息实例的工厂
     */
    void setMessageProxy(MessageProxy proxy);
}
