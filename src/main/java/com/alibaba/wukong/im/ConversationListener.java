/*
 * Callback contract with two hooks, each handed the whole batch of conversations added or removed
 * together.
 */
package com.alibaba.wukong.im;

import java.util.List;

/**
 * 会话增删监听，属性变化见{@link ConversationChangeListener}
 */
public interface ConversationListener {

    void onAdded(List<Conversation> conversations);

    void onRemoved(List<Conversation> conversations);
}
