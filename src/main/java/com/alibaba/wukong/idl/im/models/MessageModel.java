/*
 * Bundles a message with two status models, one for the receiver side and one for the sender side.
 * decode fills the field whose @FieldId equals id, so either status model stays null if its id
 * never arrives.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class MessageModel implements Marshal {

    @FieldId(1)
    public BaseMessageModel baseMessage;

    @FieldId(2)
    public ReceiverMessageStatusModel receiverMessageStatus;

    @FieldId(3)
    public SenderMessageStatusModel senderMessageStatus;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            baseMessage = (BaseMessageModel) val;
            break;
        case 2:
            receiverMessageStatus = (ReceiverMessageStatusModel) val;
            break;
        case 3:
            senderMessageStatus = (SenderMessageStatusModel) val;
            break;
        }

    }

}
