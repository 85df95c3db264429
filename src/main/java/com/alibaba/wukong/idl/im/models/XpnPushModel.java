/*
 * Holds push settings for a message: an integer template id, a params map, a sound, an off flag
 * and alert text. decode matches id to @FieldId and casts val to that field's type, and the class
 * is also Serializable, so its fields are written by Java serialization.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.io.Serializable;
import java.util.Map;

/**
 * Serializable because MessageImpl keeps it in a non-transient field.
 */
public final class XpnPushModel implements Marshal, Serializable {

    /**
     * Fixed at 1L; changing it makes instances serialized before the change fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    // 推送模板
    @FieldId(1)
    public Integer templateId;

    @FieldId(2)
    public Map<String, String> params;

    @FieldId(3)
    public String sound;

    @FieldId(4)
    public Boolean isXpnOff;

    @FieldId(5)
    public String alertContent;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            templateId = (Integer) val;
            break;
        case 2:
            params = (Map<String, String>) val;
            break;
        case 3:
            sound = (String) val;
            break;
        case 4:
            isXpnOff = (Boolean) val;
            break;
        case 5:
            alertContent = (String) val;
            break;
        }

    }

}
