/*
 * Wraps one Conversation as a session-list row and supplies the time the row shows, preferring the
 * latest message's time over the conversation's own creation time.
 */
package com.alibaba.wukong.demo.imkit.session.model;

import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Message;

/**
 * 会话列表中的一行：一个会话
 */
public class Session {

    public Conversation mConversation;

    public Session(Conversation conversation) {
        mConversation = conversation;
    }

    /**
     * 列表显示的时间：最近一条消息的时间，没有消息时为会话创建时间
     */
    public long createdAt() {
        Message latest = mConversation.latestMessage();
        return latest != null ? latest.createdAt() : mConversation.createdAt();
    }
}
