/*
 * Holds text content as plain text and a template id with its data list. decode assigns by
 * @FieldId, and the list cast at case 3 checks only the List type.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

public final class TextContentModel implements Marshal {

    @FieldId(1)
    public String text;

    @FieldId(2)
    public String templateId;

    @FieldId(3)
    public List<String> templateData;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            text = (String) val;
            break;
        case 2:
            templateId = (String) val;
            break;
        case 3:
            templateData = (List<String>) val;
            break;
        }

    }

}
