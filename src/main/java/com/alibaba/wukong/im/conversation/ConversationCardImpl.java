/*
 * Builds a read-only conversation card from a ConversationCardModel: the conversation comes from
 * ConversationImpl.fromBaseConversationModel with the caller's id, the owner comes from openId,
 * and membership comes from isMember.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.idl.im.models.ConversationCardModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationCard;
import com.alibaba.wukong.im.utils.Utils;

public class ConversationCardImpl implements ConversationCard {

    private static final long serialVersionUID = 1175388915329113783L;
    private ConversationImpl mConversation;

    private long mOwnerId;
    private boolean mIsMember;

    @Override
    public Conversation getConversation() {
        return mConversation;
    }

    @Override
    public long getOwnerId() {
        return mOwnerId;
    }

    @Override
    public boolean isMember() {
        return mIsMember;
    }

    /**
     * A null model yields null; me is passed through so that the conversation is built from that
     * user's viewpoint.
     */
    public static ConversationCardImpl fromConversationCardModel(
        ConversationCardModel conversationCardModel, long me) {
        if (null != conversationCardModel) {
            ConversationCardImpl cimpl = new ConversationCardImpl();
            cimpl.mConversation = ConversationImpl.fromBaseConversationModel(
                conversationCardModel.baseConversation, me);

            // Utils.longValue and Utils.booleanValue convert the model's field values to primitive
            // values.
            cimpl.mOwnerId = Utils.longValue(conversationCardModel.openId);
            cimpl.mIsMember = Utils.booleanValue(conversationCardModel.isMember);
            return cimpl;
        }
        return null;
    }
}
