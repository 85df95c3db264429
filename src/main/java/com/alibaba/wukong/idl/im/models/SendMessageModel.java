/*
 * Describes a message to send: a uuid, the target conversation, type and creator type, a tag, an
 * extension map, the content as a ContentModel, a nick name and push settings.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

public final class SendMessageModel implements Marshal {

    @FieldId(1)
    public String uuid;

    @FieldId(2)
    public String conversationId;

    @FieldId(3)
    public Integer type;

    @FieldId(4)
    public Integer creatorType;

    @FieldId(5)
    public Long tag;

    @FieldId(6)
    public Map<String, String> extension;

    @FieldId(7)
    public ContentModel content;

    @FieldId(8)
    public String nickName;

    @FieldId(9)
    public XpnPushModel xpnModel;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            uuid = (String) val;
            break;
        case 2:
            conversationId = (String) val;
            break;
        case 3:
            type = (Integer) val;
            break;
        case 4:
            creatorType = (Integer) val;
            break;
        case 5:
            tag = (Long) val;
            break;
        case 6:
            // The cast checks only the Map type, not its entries.
            extension = (Map<String, String>) val;
            break;
        case 7:
            content = (ContentModel) val;
            break;
        case 8:
            nickName = (String) val;
            break;
        case 9:
            xpnModel = (XpnPushModel) val;
            break;
        }

    }

}
