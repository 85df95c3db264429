/*
 * Holds the receiver's read status as one Integer; decode sets it for id 1 and ignores every other
 * id.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class ReceiverMessageStatusModel implements Marshal {

    @FieldId(1)
    public Integer readStatus;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            readStatus = (Integer) val;
            break;
        }

    }

}
