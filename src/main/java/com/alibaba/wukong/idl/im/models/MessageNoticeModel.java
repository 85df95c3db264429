/*
 * Carries a notice about one message, named by conversationId and messageId, with a recall status
 * and an extension map. decode sets the field whose @FieldId equals id, and the map cast at case 4
 * checks only the Map type.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

public final class MessageNoticeModel implements Marshal {

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public Long messageId;

    @FieldId(3)
    public Integer recallStatus;

    @FieldId(4)
    public Map<String, String> extension;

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
            recallStatus = (Integer) val;
            break;
        case 4:
            extension = (Map<String, String>) val;
            break;
        }

    }

}
