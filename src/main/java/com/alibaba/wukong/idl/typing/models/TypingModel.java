/*
 * Holds a typing signal: an integer command and type for one conversationId. decode sets the field
 * whose @FieldId equals id, and a missing field stays null, not 0.
 */
package com.alibaba.wukong.idl.typing.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class TypingModel implements Marshal {

    @FieldId(1)
    public Integer command;

    @FieldId(2)
    public Integer type;

    @FieldId(3)
    public String conversationId;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            command = (Integer) val;
            break;
        case 2:
            type = (Integer) val;
            break;
        case 3:
            conversationId = (String) val;
            break;
        }

    }

}
