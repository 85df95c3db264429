/*
 * Pairs a base conversation with its recent messages; decode fills the field whose @FieldId equals
 * id, and the list cast at case 2 does not check element types.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

public final class ConversationModel implements Marshal {

    @FieldId(1)
    public BaseConversationModel baseConversation;

    // 最近消息
    @FieldId(2)
    public List<MessageModel> lastMessages;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            baseConversation = (BaseConversationModel) val;
            break;
        case 2:
            lastMessages = (List<MessageModel>) val;
            break;
        }

    }

}
