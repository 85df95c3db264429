/*
 * Holds one user's private settings for the conversation named by conversationId: a sort value, a
 * notification setting and a hide flag. decode assigns by matching id to @FieldId, and unset
 * fields stay null rather than 0 or false.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class ConversationPrivateModel implements Marshal {

    @FieldId(1)
    public String conversationId;

    // 置顶
    @FieldId(2)
    public Long sort;

    // 免打扰设置
    @FieldId(3)
    public Integer notificationOff;

    @FieldId(4)
    public Boolean hide;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            conversationId = (String) val;
            break;
        case 2:
            sort = (Long) val;
            break;
        case 3:
            notificationOff = (Integer) val;
            break;
        case 4:
            hide = (Boolean) val;
            break;
        }

    }

}
