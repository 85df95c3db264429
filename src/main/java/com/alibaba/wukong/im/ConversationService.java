package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.List;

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

    /**
     * 会话列表，按置顶、最后修改时间倒序；本地已加载过足够数量时只读本地
     *
     * @param callback 会话列表
     * @param count    最多条数
     */
    void listConversations(Callback<List<Conversation>> callback, int count);

    /**
     * 按id取会话，本地没有时从服务端取
     */
    void getConversation(Callback<Conversation> callback, String conversationId);

    /**
     * 添加群成员
     *
     * @param callback 添加成功的成员id
     * @param message  系统消息，通知会话成员
     */
    void addMembers(Callback<List<Long>> callback, String conversationId, Message message, Long... openIds);

    /**
     * 移除群成员
     *
     * @param callback 移除成功的成员id
     * @param message  系统消息，通知会话成员
     */
    void removeMembers(Callback<List<Long>> callback, String conversationId, Message message, Long... openIds);

    /**
     * 所有可见会话的未读消息数
     *
     * @param containNotificationOff 是否计入关闭了通知的会话
     */
    void getTotalUnreadCount(Callback<Integer> callback, boolean containNotificationOff);

    /**
     * 清空所有会话的未读数
     */
    void resetAllUnreadCount();

    void addConversationListener(ConversationListener listener);

    void removeConversationListener(ConversationListener listener);

    void addConversationChangeListener(ConversationChangeListener listener);

    void removeConversationChangeListener(ConversationChangeListener listener);
}
