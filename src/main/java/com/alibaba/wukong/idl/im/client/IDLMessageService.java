/*
 * Declares the per-message calls: fetching messages by conversation or by id, reading unread
 * members and per-member status, updating tags and extensions, and removing and recalling
 * messages. Each returns void and answers through the RequestHandler that comes last in its
 * parameter list.
 */
package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.selrovel.idl.client.RequestHandler;

import java.util.List;
import java.util.Map;

/**
 * 消息服务, /r/IDLMessage/&lt;method&gt;.
 */
public interface IDLMessageService {

    /**
     * forward false: messages created before modified, newest first; true: after it, oldest
     * first. At most count messages.
     */
    void listMessages(String conversationId, Boolean forward, Long modified, Integer count,
                      RequestHandler<List<MessageModel>> handler);

    void getMessageById(Long messageId, RequestHandler<MessageModel> handler);

    /**
     * listUnreadMembers takes only the messageId, with no openId filter.
     */
    void listUnreadMembers(Long messageId, RequestHandler<List<UnReadMemberModel>> handler);

    // openIds may be null: all members
    void listMemberStatusByMessageId(List<Long> openIds, Long messageId,
                                     RequestHandler<List<MemberMessageStatusModel>> handler);

    /**
     * Member-level updates take a list of openIds together with one messageId.
     */
    void updateMemberTag(List<Long> openIds, Long messageId, Long tag, RequestHandler<Void> handler);

    void updateMemberExtension(List<Long> openIds, Long messageId, Map<String, String> extension,
                               RequestHandler<Void> handler);

    void updateExtension(Long messageId, Map<String, String> extension, RequestHandler<Void> handler);

    /**
     * removes works on a list of message ids, while recallMessage works on one.
     */
    void removes(List<Long> messageIds, RequestHandler<Void> handler);

    void recallMessage(Long messageId, RequestHandler<Void> handler);
}
