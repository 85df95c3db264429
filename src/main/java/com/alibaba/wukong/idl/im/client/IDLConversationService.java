/*
 * Declares the conversation calls as a Java interface. Each method returns void and delivers its
 * answer, or Void when there is none, through the RequestHandler in its last parameter. List calls
 * either page by a Long cursor with a count, page by an offset with a count, or take only a count.
 * Change calls name the conversation by its String id, and several of them also pass a
 * SendMessageModel.
 */
package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.CodeModel;
import com.alibaba.wukong.idl.im.models.ConversationCardModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.selrovel.idl.client.RequestHandler;

import java.util.List;
import java.util.Map;

/**
 * 会话服务, /r/IDLConversation/&lt;method&gt;. The SendMessageModel arguments carry the system
 * message the server posts into the conversation for the change; they may be null.
 */
public interface IDLConversationService {

    /**
     * listNewest and listOwnGroup take only a count and no cursor.
     */
    void listNewest(Integer count, RequestHandler<List<ConversationModel>> handler);

    /**
     * listConversations and listGroup page by a Long cursor plus a count.
     */
    void listConversations(Long cursor, Integer count, RequestHandler<List<ConversationModel>> handler);

    void listGroup(Long cursor, Integer count, RequestHandler<List<ConversationModel>> handler);

    void listOwnGroup(Integer count, RequestHandler<List<ConversationModel>> handler);

    void getChildren(String conversationId, RequestHandler<List<ConversationModel>> handler);

    /**
     * getByIds looks up many ids in one call and answers with a list, while getByIdUnlimited takes
     * a single id and answers with one model.
     */
    void getByIds(List<String> conversationIds, RequestHandler<List<ConversationModel>> handler);

    void getByIdUnlimited(String conversationId, RequestHandler<ConversationModel> handler);

    // 返回新会话id
    void create(CreateConversationModel model, SendMessageModel message, RequestHandler<String> handler);

    /**
     * Members are paged by an Integer offset, unlike the cursor-based conversation lists.
     */
    void listMembers(String conversationId, Integer offset, Integer count, RequestHandler<List<MemberRoleModel>> handler);

    /**
     * addMembers and removeMembers both answer with a list of openIds.
     */
    void addMembers(String conversationId, List<Long> openIds, SendMessageModel message, RequestHandler<List<Long>> handler);

    /**
     * The same isCleanUp flag appears on removeMembers, quit and quitSilent.
     */
    void removeMembers(String conversationId, List<Long> openIds, Boolean isCleanUp, SendMessageModel message,
                       RequestHandler<List<Long>> handler);

    void updateTitle(String conversationId, String title, SendMessageModel message, RequestHandler<Void> handler);

    void updateIcon(String conversationId, String icon, SendMessageModel message, RequestHandler<Void> handler);

    void updateTag(String conversationId, Long tag, RequestHandler<Void> handler);

    void updateExtension(String conversationId, Map<String, String> extension, RequestHandler<Void> handler);

    void updateExtByKeys(String conversationId, Map<String, String> extension, RequestHandler<Void> handler);

    void updateMemberExtension(String conversationId, List<Long> openIds, Map<String, String> extension,
                               RequestHandler<Void> handler);

    void quit(String conversationId, Boolean isCleanUp, SendMessageModel message, RequestHandler<Void> handler);

    void quitSilent(String conversationId, Boolean isCleanUp, SendMessageModel message, RequestHandler<Void> handler);

    void updateNotificationOff(String conversationId, Integer notificationOff, RequestHandler<Void> handler);

    void updateNotificationSound(String conversationId, String sound, RequestHandler<Void> handler);

    /**
     * hides takes a list of conversation ids, while hideAndClear takes a single one.
     */
    void hides(List<String> conversationIds, RequestHandler<Void> handler);

    void hideAndClear(String conversationId, RequestHandler<Void> handler);

    // 返回置顶排序值
    void setTop(String conversationId, Boolean isTop, RequestHandler<Long> handler);

    void updateStatus(List<String> conversationIds, Integer status, RequestHandler<Void> handler);

    /**
     * getCode answers with a CodeModel for a conversation, and verifyCode goes the other way, from
     * a code String to a ConversationCardModel.
     */
    void getCode(String conversationId, RequestHandler<CodeModel> handler);

    void verifyCode(String code, RequestHandler<ConversationCardModel> handler);

    void updateOwner(String conversationId, Long openId, SendMessageModel message, RequestHandler<Void> handler);

    /**
     * disband and clear take only the conversation id and no SendMessageModel.
     */
    void disband(String conversationId, RequestHandler<Void> handler);

    void clear(String conversationId, RequestHandler<Void> handler);

    void updateAuthority(String conversationId, Integer authority, RequestHandler<Void> handler);

    void updateMemberLimit(String conversationId, Integer memberLimit, RequestHandler<Void> handler);

    void updateSuperGroup(String conversationId, Integer superGroup, RequestHandler<Void> handler);
}
