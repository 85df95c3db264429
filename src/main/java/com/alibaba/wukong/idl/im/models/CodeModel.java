/*
 * Holds a code string and a Long expiry decoded from the wire; decode stores val in the field
 * whose @FieldId equals id and ignores other ids.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class CodeModel implements Marshal {

    // 邀请码
    @FieldId(1)
    public String code;

    // 过期时间
    @FieldId(2)
    public Long expires;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            code = (String) val;
            break;
        case 2:
            expires = (Long) val;
            break;
        }

    }

}
