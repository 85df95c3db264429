/*
 * Holds a base conversation plus an owner id and a membership flag; decode sets the field whose
 * @FieldId equals id and leaves it null when that id never arrives.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class ConversationCardModel implements Marshal {

    @FieldId(1)
    public BaseConversationModel baseConversation;

    // 群主id
    @FieldId(2)
    public Long openId;

    // 是否为成员
    @FieldId(3)
    public Boolean isMember;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            baseConversation = (BaseConversationModel) val;
            break;
        case 2:
            openId = (Long) val;
            break;
        case 3:
            isMember = (Boolean) val;
            break;
        }

    }

}
