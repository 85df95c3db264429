/*
 * Wraps a list of TypingModel entries; decode sets typingModels for id 1 and ignores other ids,
 * checking only the List type.
 */
package com.alibaba.wukong.idl.typing.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

public final class DeliveryTypingModel implements Marshal {

    @FieldId(1)
    public List<TypingModel> typingModels;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            typingModels = (List<TypingModel>) val;
            break;
        }

    }

}
