/*
 * Carries a member tag for one message in one conversation. decode maps ids 1 to 3 onto the fields
 * with the same @FieldId, casting messageId and memberTag to Long.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class MessageTagNoticeModel implements Marshal {

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public Long messageId;

    @FieldId(3)
    public Long memberTag;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            conversationId = (String) val;
            break;
        case 2:
            messageId = (Long) val;
            break;
        case 3:
            memberTag = (Long) val;
            break;
        }

    }

}
