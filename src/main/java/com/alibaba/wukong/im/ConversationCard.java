/*
 * A Serializable view of a conversation card, with an owner id and a membership flag.
 */
package com.alibaba.wukong.im;

import java.io.Serializable;

/**
 * 通过二维码获得的会话名片
 */
public interface ConversationCard extends Serializable {

    Conversation getConversation();

    /**
     * 群主id
     */
    long getOwnerId();

    /**
     * 当前用户是否已是成员
     */
    boolean isMember();
}
