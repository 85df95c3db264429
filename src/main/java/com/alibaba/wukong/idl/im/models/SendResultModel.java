/*
 * Holds the reply to a sent message: its id, creation time and a SenderMessageStatusModel. decode
 * sets the field whose @FieldId equals id and ignores other ids.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class SendResultModel implements Marshal {

    @FieldId(1)
    public Long messageId;

    @FieldId(2)
    public Long createdAt;

    @FieldId(3)
    public SenderMessageStatusModel model;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            messageId = (Long) val;
            break;
        case 2:
            createdAt = (Long) val;
            break;
        case 3:
            model = (SenderMessageStatusModel) val;
            break;
        }

    }

}
