/*
 * Contract for one chat message. It covers identity, sender and creation time, delivery and read
 * state, content, tags and extensions, and operations such as sending, deleting, recalling and
 * locating neighbouring messages. Operations with a remote result report through a Callback;
 * attributes are read synchronously. Each nested enum maps a fixed integer code to a constant. Its
 * fromValue does a linear scan and falls back to a default constant for any code it does not know,
 * so an unexpected stored or server integer still yields a constant and never null.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 消息，由{@link MessageBuilder}构造，按创建时间排序
 */
public interface Message extends Serializable, Comparable<Message> {

    /**
     * 所属会话
     */
    Conversation conversation();

    /**
     * 消息id，未发送成功的消息为负数
     */
    long messageId();

    /**
     * 本地id
     */
    String localId();

    /**
     * 发送消息到会话，已有消息id时为转发
     *
     * @param target   目标会话
     * @param callback 发送结果
     */
    void sendTo(Conversation target, Callback<Message> callback);

    /**
     * 发送进度，0-100
     */
    int sendProgress();

    long senderId();

    MessageType messageType();

    CreatorType creatorType();

    long createdAt();

    /**
     * 未读人数
     */
    int unReadCount();

    /**
     * 接收人数
     */
    int receiverCount();

    /**
     * 标记为已读
     */
    void read();

    boolean allReceiversRead();

    boolean iHaveRead();

    /**
     * 撤回状态，1 已撤回
     */
    int recallStatus();

    void delete(Callback<Void> callback);

    MessageStatus status();

    long tag();

    String extension(String key);

    long privateTag();

    void updatePrivateTag(long tag);

    String privateExtension(String key);

    void updatePrivateExtension(String key, String value);

    void updateExtension(Map<String, String> extension);

    /**
     * 未读成员
     */
    void unreadMembers(Callback<List<MessageReceiver>> callback);

    /**
     * Narrow with instanceof to the MessageContent subinterfaces; type() tells which kind the
     * payload is.
     */
    MessageContent messageContent();

    /**
     * 流式语音的控制器，其他消息为null
     */
    AudioStreamController getAudioStreamController();

    /**
     * 是否@了当前用户
     */
    boolean isAt();

    /**
     * Keyed by openId with a display name as the value, the same shape as the map passed to
     * MessageBuilder.buildTextMessage.
     */
    Map<Long, String> atOpenIds();

    /**
     * 更新本地扩展，不走服务端
     */
    void updateLocalExtras(Map<String, String> extras);

    Map<String, String> localExtras();

    /**
     * 全部接收者及其阅读状态
     */
    void messageReceivers(Callback<List<MessageReceiver>> callback);

    /**
     * 同一会话内两条消息之间的条数
     */
    void compareOffset(Message target, CreatorType creatorType, Callback<Integer> callback);

    /**
     * 获取相距offset条的消息
     */
    void getOffsetMessage(int offset, CreatorType creatorType, boolean isContinued, Callback<Message> callback);

    /**
     * 撤回消息
     */
    void recallMessage(Callback<Void> callback);

    /**
     * Takes the same code that recallStatus() returns, where 1 means recalled.
     */
    void updateLocalRecallStatus(int recallStatus);

    /**
     * 自己发送成功30分钟内且未撤回的消息可撤回
     */
    boolean canRecall();

    /**
     * 消息类型
     */
    public enum MessageType {
        /** 普通消息 */
        COMMON(0),
        /** 静默消息，不更新会话 */
        SILENT(1);

        /**
         * The integer code that fromValue matches against; typeValue() returns the same number.
         */
        public final int value;

        MessageType(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * 未知的值按COMMON处理
         */
        public static MessageType fromValue(int value) {
            // Example: fromValue(1) gives SILENT; fromValue(5) matches nothing and yields COMMON.
            for (MessageType d : MessageType.values()) {
                if (d.typeValue() == value) {
                    return d;
                }
            }
            return COMMON;
        }
    }

    /**
     * 消息创建者类型
     */
    public enum CreatorType {
        /** 用户 */
        SELF(0),
        /** 系统 */
        SYSTEM(1);

        /**
         * The integer code that fromValue matches against; typeValue() returns the same number.
         */
        public final int value;

        CreatorType(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * 未知的值按SELF处理
         */
        public static CreatorType fromValue(int value) {
            // Example: fromValue(1) gives SYSTEM; fromValue(-3) matches nothing and yields SELF.
            for (CreatorType d : CreatorType.values()) {
                if (d.typeValue() == value) {
                    return d;
                }
            }
            return SELF;
        }
    }

    /**
     * 消息状态
     */
    public enum MessageStatus {
        /** 未发送或发送失败 */
        OFFLINE(0),
        /** 发送中 */
        SENDING(1),
        /** 已发送 */
        SENT(2),
        /** 已删除 */
        DELETED(3);

        /**
         * The integer code that fromValue matches against, 0 to 3 in declaration order.
         */
        public final int value;

        MessageStatus(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * 未知的值按OFFLINE处理
         */
        public static MessageStatus fromValue(int value) {
            // Example: fromValue(2) gives SENT, while fromValue(9) gives OFFLINE, so an
            // unrecognised status reads as unsent.
            for (MessageStatus d : MessageStatus.values()) {
                if (d.typeValue() == value) {
                    return d;
                }
            }
            return OFFLINE;
        }
    }

    /**
     * 阅读状态
     */
    public enum ReadStatus {
        /** 未读 */
        UNREAD(0),
        /** 已读 */
        READ(1),
        /** 未送达 */
        UNDELIVERED(2);

        /**
         * The integer code that fromValue matches against; typeValue() returns the same number.
         */
        public final int value;

        ReadStatus(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * 未知的值按UNREAD处理
         */
        public static ReadStatus fromValue(int value) {
            // Example: fromValue(2) gives UNDELIVERED; an unknown code such as 4 reads as UNREAD,
            // so it counts as not yet read.
            for (ReadStatus d : ReadStatus.values()) {
                if (d.typeValue() == value) {
                    return d;
                }
            }
            return UNREAD;
        }
    }
}
