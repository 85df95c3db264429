/*
 * Hook through which MessageService.setMessageProxy supplies the MessageImpl objects.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.im.message.MessageImpl;

/**
 * 消息实例的工厂，注册后SDK创建的每条消息都由它生成
 */
public interface MessageProxy {

    MessageImpl newInstance();
}
