/*
 * Holds a device status record of four values: a device type, a type, a status and a time. decode
 * stores val in the field whose @FieldId equals id, casting to Integer or Long, and other ids
 * change nothing.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class DevStatusModel implements Marshal {

    @FieldId(1)
    public Integer deviceType;

    @FieldId(2)
    public Integer type;

    @FieldId(3)
    public Integer status;

    @FieldId(4)
    public Long time;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            deviceType = (Integer) val;
            break;
        case 2:
            type = (Integer) val;
            break;
        case 3:
            status = (Integer) val;
            break;
        case 4:
            time = (Long) val;
            break;
        }

    }

}
