/*
 * Describes one push trace record: a day string, level and type codes, a business type, a start
 * and end time, and a command with its parameter. decode fills these fields by FieldId number.
 */
package com.alibaba.wukong.idl.trace.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class PushTraceModel implements Marshal {

    @FieldId(1)
    public String day;

    @FieldId(2)
    public Integer level;

    @FieldId(3)
    public Integer type;

    @FieldId(4)
    public String bizType;

    /**
     * startTime and endTime are stored independently, and nothing here checks that start comes
     * before end.
     */
    @FieldId(5)
    public Long startTime;

    @FieldId(6)
    public Long endTime;

    @FieldId(7)
    public String cmd;

    @FieldId(8)
    public String parameter;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            day = (String) val;
            break;
        case 2:
            level = (Integer) val;
            break;
        case 3:
            type = (Integer) val;
            break;
        case 4:
            bizType = (String) val;
            break;
        case 5:
            startTime = (Long) val;
            break;
        case 6:
            endTime = (Long) val;
            break;
        case 7:
            cmd = (String) val;
            break;
        case 8:
            parameter = (String) val;
            break;
        }

    }

}
