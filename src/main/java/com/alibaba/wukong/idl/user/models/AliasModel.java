/*
 * Holds a remark record for the user openId: a name, an audio string and an extension map. decode
 * sets the field whose @FieldId equals id; the map cast checks only the Map type, and fields never
 * decoded stay null.
 */
package com.alibaba.wukong.idl.user.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

public final class AliasModel implements Marshal {

    @FieldId(1)
    public Long openId;

    // 备注名
    @FieldId(2)
    public String alias;

    // 备注声音
    @FieldId(3)
    public String audio;

    // 备注扩展
    @FieldId(4)
    public Map<String, String> extension;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            openId = (Long) val;
            break;
        case 2:
            alias = (String) val;
            break;
        case 3:
            audio = (String) val;
            break;
        case 4:
            extension = (Map<String, String>) val;
            break;
        }

    }

}
