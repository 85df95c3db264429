package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 会话信息，负责会话的消息的加载，消息，会话的本地属性管理，历史消息等同步管理。
 */
public interface Conversation extends Serializable, Comparable<Conversation> {

    /**
     * These are plain int constants, not an enum, so type() is not held to this set. UNKNOWN (0)
     * marks an invalid or unrecognised conversation.
     */
    class ConversationType {
        /** 不合法的或者未知的Conversation */
        public static final int UNKNOWN = 0;
        /** 单聊 */
        public static final int CHAT = 1;
        /** 群聊和超级群 */
        public static final int GROUP = 2;
        /**
         * Deprecated. -1 is outside the 0, 1, 2 range that type() documents.
         */
        @Deprecated
        public static final int SPECIAL = -1;
    }

    /**
     * 获取会话ID
     * 
     * @return ID
     */
    String conversationId();

    /**
     * 获取对方用户的id，只对chat类型的会话有效
     * @return openId
     */
    long getPeerId();
    
    /**
     * 获取会话类型
     * 
     * @return 0 未知会话；1 普通会话; 2 群会话
     * @see ConversationType
     */
    int type();

    /**
     * 获取会话标题
     * 
     * @return 标题
     */
    String title();

    /**
     * 获取会话对应头像
     * 
     * @return 头像
     */
    String icon();

    /**
     * 获取会话创建时间
     * 
     * @return 创建时间
     */
    long createdAt();

    /**
     * 
     * 会话的状态
     *
     */
    public enum ConversationStatus {
        /** 正常 */
        NORMAL(0),
        /** 主动退出 */
        QUIT(1),
        /** 被踢出 */
        KICKOUT(2),
        /** 掉线 */
        OFFLINE(3),
        /** 隐藏 */
        HIDE(4),
        /** 解散 */
        DISBAND(5);

        /**
         * Public and final, so callers may read it directly; typeValue() returns the same number.
         * fromValue matches on these numbers, so each must stay unique.
         */
        public final int value;

        public int typeValue() {
            return value;
        }

        ConversationStatus(int value) {
            this.value = value;
        }

        /**
         * Unrecognised codes fall back to NORMAL rather than failing, so a status number not
         * listed here (for example 6) reads as a normal conversation. With duplicate codes the
         * first declared match would win.
         */
        public static ConversationStatus fromValue(int value) {
            ConversationStatus[] statusArray = ConversationStatus.values();
            for (ConversationStatus d : statusArray) {
                if (d.typeValue() == value) {
                    return d;
                }
            }
            return NORMAL;
        }
    }

    /**
     * 获取会话状态
     * 
     * @return 状态
     */
    ConversationStatus status();

    /**
     * 获取创建者id，仅限group
     * 
     * @return id
     */
    long getOwnerId();

    /**
     * 获取群成员总数
     * 
     * @return 群成员总数
     */
    int totalMembers();

    /**
     * 获取最近一条消息
     * 
     * @return 消息对象
     */
    Message latestMessage();

    /**
     * 设置会话的标签
     * 
     * @param tag 标签
     * @param callback 回调
     */
    void updateTag(long tag, Callback<Void> callback);

    /**
     * Overload without a callback, so the caller gets no result or error back.
     */
    void updateTag(long tag);

    /**
     * 获取会话标签
     * 
     * @return 会话标签
     */
    long tag();

    /**
     * 获得指定ID消息
     * 
     * @param messageId
     * @param callback 指定消息
     */
    void getMessage(long messageId, Callback<Message> callback);

    /**
     * 获取下一页消息，{@link #latestMessage()}，将获得lastAckTimestamp最近一条消息。
     * 
     * 如果在会话下改变了筛选规则，可以通过此接口获得的下一页消息（不一定全面），以及实时通道机制，拉取本地数据，保证获取数据的及时性和准确性
     * 
     * @param anchor 锚点
     * @param count 页大小
     * @param callback 消息列表
     * @see
     *      <p>
     *      <b>TIPS</b>:
     *      <p>
     *      <li>此接口只在线返回数据
     *      <li>此接口不会保存消息到本地，也不会注册实时通道消息推送
     *      <li>一般返回的消息列表时间会慢于实时通道
     */
    void listNextMessages(Message anchor, int count, Callback<List<Message>> callback);

    /**
     * 获取上一页消息，{@link #latestMessage()}，将获得lastAckTimestamp最近一条消息。
     * 
     * 如果在会话下改变了筛选规则，可以通过此接口获得的下一页消息（不一定全面），以及实时通道机制，拉取本地数据，保证获取数据的及时性和准确性
     * 
     * @param anchor 锚点消息，按照锚点消息时间正序查询
     * @param count 页大小
     * @param callback 消息列表
     * @see
     *      <p>
     *      <b>TIPS</b>:
     *      <p>
     *      <li>此接口只在线返回数据，用户下滑更多时，大部分场景无消息回滚，走本地分页逻辑
     *      <li>此接口不会保存消息到本地，也不会注册实时通道消息推送
     *      <li>一般返回的消息列表时间会慢于实时通道
     */
    void listPreviousMessages(Message anchor, int count, Callback<List<Message>> callback);

    /**
     * 更新会话标题
     * 
     * @param title 标题
     * @param callback
     *            <p>
     *            <b>TIPS</b>:
     *            <p>
     *            <b>MT</b>: MessageContent=String的title，会话标题更新后，将会通知所有群成员
     */
    void updateTitle(String title, Message message, Callback<Void> callback);

    /**
     * 更新会话Icon
     * 
     * @param icon icon url
     * @param callback
     *            <p>
     *            <b>TIPS</b>:
     *            <p>
     *            <b>MT</b>: MessageContent=String的icon，会话Icon更新后，将会通知所有群成员
     */
    void updateIcon(String icon, Message message, Callback<Void> callback);

    /**
     * 仅供SDK内部使用，判断会话有效
     * 
     * @return 是否有效
     */
    boolean isValid();

    /**
     * 会话最后修改时间
     * @return modified
     */
    long getLastModify();

    /**
     * 会话置顶，默认置顶到最后1条
     * @param isStayTop true置顶
     * @param callback    回调
     */
    void stayOnTop(boolean isStayTop, Callback<Long> callback);

    /**
     * 获取是否属于置顶
     * @return
     */
    long getTop();

    /**
     * 可以为会话设置额外的扩展字段，该字段，不走服务端，仅体现在此客户端。
     * 默认返回null
     * @param key
     * @return
     */
    String extension(String key);

    /**
     * 获取该会话的扩展字段信息
     * 默认返回null
     * @return
     */
    Map<String, String> extension();


    /**
     * 更新扩展字段，
     * 更新参数,kv都不能为空或者null
     * put 不覆盖
     * 
     * @param key    设定扩展字段key
     * @param value  设定扩展字段value
     */
    void updateExtension(String key, String value);

    /**
     * 
     * @param extensions
     */
    void updateExtension(Map<String, String> extensions);
    
    /**
     * 保存会话扩展内容中对应的key的内容，其他key不会被覆盖
     * @param extensions key值，获取会话扩展内容对应的key的内容
     */
    void updateExtensionByKeys(Map<String, String> extensions);

    /**
     * 获取会话草稿
     * 
     * @return 获得会话草稿
     */
    String draftMessage();

    /**
     * 更新会话草稿
     * 
     * @param draft 会话草稿
     */
    void updateDraftMessage(String draft);

    /**
     * 清空会话时时候，清理消息。
     * 
     * @see Conversation#clear(Callback)
     */
    void removeAndClearMessage();

    /**
     * 判断会话的@状态
     * 
     * @return @状态
     */
    boolean hasUnreadAtMeMessage();
    /**
     * Takes the new flag value, not a toggle. It pairs with hasUnreadAtMeMessage().
     */
    void updateAtMeStatus(boolean hasAtMe);

    /**
     * 判断会话的未读数
     * 
     * @return 未读数
     */
    int unreadMessageCount();
    void addUnreadCount(int deltaUnreadCount);
    void resetUnreadCount();

    /**
     * @return if unread count is from server
     */
    boolean isUnreadCountFromServer();

    /**
     * ReadonlyCtxMap 当前会话的本地补充属性，本地保存，不走网络 只读
     * 
     * @return 只读本地扩展
     */
    Map<String, String> localExtras();
    void updateLocalExtras(String key, String value);
    void updateLocalExtras(Map<String, String> extras);

    String notificationSound();
    void updateNotificationSound(String sound);

    /**
     * 移除本地会话
     */
    void remove();

    /**
     * 将一个Hidden的会话更新到Visible的状态 注意： 只有状态为hidden的会话有效
     */
    void updateToVisible();

    /**
     * 同步会话
     */
    void sync();

    /**
     * Takes a callback, unlike getOnlyOwnerModifiable(), which returns its value directly.
     */
    void setOnlyOwnerModifiable(boolean isOwnerModifiable,Callback<Void> callback);
    /**
     * Return true if only owner modifiable
     * @return
     */
    boolean getOnlyOwnerModifiable();

    void getMembers(Callback<List<Member>> callback);

    /**
     * 更新群主
     * @param ownerId
     * @param callback
     */
    void updateOwner(long ownerId, Message message, Callback<Void> callback);

    /**
     * 清除会话的所有记录，但不会删除会话
     * @param callback
     */
    void clear(Callback<Void> callback);

    /**
     * 获取会话私有扩展字段 包含三个属性，extension,notification_settings,tag
     * 
     * @param key
     *        <p>
     *        extension：
     *        <p>
     *        {@link #extension()}会话扩展
     *        <p>
     *        notification_settings：
     *        <p>
     *        {@link #isNotificationEnabled()}禁止通知，开启通知
     *        {@link #updateNotification(boolean, Callback)}禁止通知，开启推送
     *        <p>
     *        tag：
     *        <p>
     *        {@link #tag()}用户自定义分组 {@link #updateTag(long, Callback)}
     *        <p>
     * @return 需要的值
     */
    String privateExtension(String key);

    /**
     * 更新会话私有扩展字段
     * 
     * @param key
     * @param value
     * @see #privateExtension(String)
     */
    void updatePrivateExtension(String key, String value);

    /**
     * 设置是否开启会话通知
     * 
     * @param modified 设置是否开启通知
     * @param callback 设置防止开启通知回调
     * @see #privateExtension(String)
     */
    void updateNotification(boolean modified, Callback<Void> callback);

    /**
     * 判断会话是否会话开启推送
     * 
     * @return 返回是否开启
     * @see #updateNotification(boolean, Callback)
     */
    boolean isNotificationEnabled();

    /**
     * 获取该会话所有子群 默认返回null
     * 
     * @param callback 获取所有子群的回调
     */
    void getChildren(Callback<List<Conversation>> callback);

    /**
     * 退出该会话,同时插入一条退群通报
     * @param message message，用于提示其他的群成员
     * @param callback 退出该会话的回调
     */
    void quit(Message message, Callback<Void> callback);

    /**
     * 静默退出不发送
     *
     * @param callback
     */
    void quitSilent(Message message, Callback<Void> callback);

    /**
     * 解散群
     * <p>
     * <i>解散成功的会话会调用{@link com.alibaba.wukong.im.ConversationChangeListener#onStatusChanged(List)}回调， 状态变为DISBAND</i>
     * @param callback 解散群会话回调
     */
    void disband(Callback<Void> callback);

    /**
     * @return 会话是否是父群，默认false
     */
    boolean isParent();

    /**
     * 会话的父会话Id
     *
     * @return 父会话Id
     */
    String getParentId();


    /**
     * 更新群级别
     * @param groupLevel 群级别信息
     * @param callback 回调
     */
    void updateGroupLevel(int groupLevel,Callback<Void> callback);

    /**
     * 获取群人数上限
     * @return
     */
    int getMemberLimit();

    /**
     * 重置本地群人数上限
     * @param memberLimit
     * @param callback
     */
    void updateMemberLimit(int memberLimit,Callback<Void> callback);

    /**
     * 获取群等级
     * @return
     */
    int getGroupLevel();


    /**
     * 发送正在输入的通知
     * 
     * @param command 输入命令，细分为输入和取消两种
     * @param type 输入类型
     */
    void sendTypingEvent(TypingCommand command, TypingType type);

    /**
     * Like every enum declared in an interface, this is implicitly static. Callers send TYPING or
     * CANCEL; UNKNOWN (-1) is the fallback used by fromValue.
     */
    public enum TypingCommand {
        /** 正在输入 */
        TYPING(0),
        /** 会话取消，比如文本输入框为空 */
        CANCEL(1),
        /** 不识别输入命令 */
        UNKNOWN(-1);

        public final int value;

        public int typeValue() {
            return value;
        }

        TypingCommand(int value) {
            this.value = value;
        }

        /**
         * Unknown codes map to UNKNOWN instead of throwing, so code that handles a TypingCommand
         * must also handle UNKNOWN.
         */
        public static TypingCommand fromValue(int value) {
            TypingCommand[] commandArray = TypingCommand.values();
            for (TypingCommand d : commandArray) {
                if (d.typeValue() == value) {
                    return d;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Declared in the interface, so it is implicitly static. UNKNOWN (-1) is the fallback for
     * unrecognised input types.
     */
    public enum TypingType {
        /** 正在输入文本 */
        TEXT(0),
        /** 正在选择图片 */
        IMAGE(1),
        /** 正在录音 */
        AUDIO(2),
        /** 正在录制视频 */
        VIDEO(3),
        /** 未知输入类型 */
        UNKNOWN(-1);

        public final int value;

        public int typeValue() {
            return value;
        }

        TypingType(int value) {
            this.value = value;
        }

        /**
         * Unknown codes map to UNKNOWN, so code that switches on TypingType needs a case for it.
         */
        public static TypingType fromValue(int value) {
            TypingType[] typeArray = TypingType.values();
            for (TypingType d : typeArray) {
                if (d.typeValue() == value) {
                    return d;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * 会话内容按CreatedAt为锚点向前追溯
     * @param anchorId 参照会话
     * @param count limit
     */
    void listPreviousLocalMessages(Message anchorId, int count,int digestType ,Callback<List<Message>> callback);
    /**
     * 会话内容按CreatedAt为锚点向前追溯
     * @param anchorId 参照会话
     * @param count limit
     * @param digestType 类型
     */
    void listPreviousLocalMessages(Message anchorId, int count,int digestType , long closeAt ,Callback<List<Message>> callback);

    /**
     * 会话内容按CreatedAt为锚点向后追溯
     * @param anchorId 参照会话
     * @param count limit
     */
    void listNextLocalMessages(Message anchorId, int count,int digestType , Callback<List<Message>> callback);

    /**
     * 会话内容按CreatedAt为锚点向后追溯
     * @param anchorId 参照会话
     * @param count limit
     */
    void listNextLocalMessages(Message anchorId, int count,int digestType ,long closeAt, Callback<List<Message>> callback);

    /**
     * @param anchorId 参照会话
     * @param count limit
     * @param digestType 消息类型
     * @param includeAnchor
     * @param callback
     */
    void listPreviousLocalMessages(Message anchorId, int count, int digestType , boolean includeAnchor, Callback<List<Message>> callback);

    /**
     * @param filterType 消息类型类型
     * @param includeAnchor 是否包含参考消息
     * @param callback
     */
    void listNextLocalMessages(Message anchorMessage, int count, int filterType ,boolean includeAnchor, Callback<List<Message>> callback);
}
