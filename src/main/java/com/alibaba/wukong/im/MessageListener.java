package com.alibaba.wukong.im;

import java.util.List;

/**
 * 消息变化监听，回调在UI线程
 */
public interface MessageListener {

    /**
     * 新增消息
     */
    void onAdded(List<Message> messages, DataType type);

    /**
     * 删除消息
     */
    void onRemoved(List<Message> messages);

    /**
     * 修改消息
     */
    void onChanged(List<Message> messages);

    /**
     * 新增消息的来源
     */
    public enum DataType {
        /** 普通新增 */
        NORMAL
    }
}
