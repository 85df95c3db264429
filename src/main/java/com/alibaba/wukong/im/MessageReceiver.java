/*
 * Pairs one receiver's user profile with that user's read status for a message.
 */
package com.alibaba.wukong.im;

/**
 * 消息接收者及其阅读状态
 */
public interface MessageReceiver {

    User user();

    Message.ReadStatus readStatus();
}
