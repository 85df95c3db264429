package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

/**
 * 会话服务
 */
public interface ConversationService {

    /**
     * 创建会话
     *
     * @param callback 新会话
     * @param title    标题
     * @param icon     头像
     * @param message  系统消息，通知会话成员
     * @param type     会话类型，见{@link Conversation.ConversationType}
     * @param openIds  成员id，不含自己
     */
    void createConversation(Callback<Conversation> callback, String title, String icon, Message message,
                            int type, Long... openIds);
}
