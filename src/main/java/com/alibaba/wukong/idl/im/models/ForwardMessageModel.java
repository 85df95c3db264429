/*
 * Describes forwarding an existing message, by messageId, into the conversation toConversationId,
 * with a uuid, a nick name and push settings in an XpnPushModel. decode fills the field whose
 * @FieldId equals id, and ids outside 1 to 5 are ignored.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class ForwardMessageModel implements Marshal {

    @FieldId(1)
    public String uuid;

    @FieldId(2)
    public Long messageId;

    @FieldId(3)
    public String toConversationId;

    @FieldId(4)
    public String nickName;

    @FieldId(5)
    public XpnPushModel xpnModel;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            uuid = (String) val;
            break;
        case 2:
            messageId = (Long) val;
            break;
        case 3:
            toConversationId = (String) val;
            break;
        case 4:
            nickName = (String) val;
            break;
        case 5:
            xpnModel = (XpnPushModel) val;
            break;
        }

    }

}
