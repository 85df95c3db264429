/*
 * Holds one attachment as five wire fields with ids 1 to 5. decode receives one id and value at a
 * time and casts the value into the matching field; unknown ids are skipped.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

public final class AttachmentModel implements Marshal {

    @FieldId(1)
    public Integer type;

    @FieldId(2)
    public String url;

    @FieldId(3)
    public Long size;

    @FieldId(4)
    public Boolean isPreload;

    @FieldId(5)
    public Map<String, String> extension;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            type = (Integer) val;
            break;
        case 2:
            url = (String) val;
            break;
        case 3:
            size = (Long) val;
            break;
        case 4:
            isPreload = (Boolean) val;
            break;
        case 5:
            // The Map cast is unchecked, so a map with other key or value types fails only later,
            // where an entry is read.
            extension = (Map<String, String>) val;
            break;
        }

    }

}
