/*
 * Carries one alarm report: local time, module name, a map of reasons keyed by error type, a
 * subtype code and its description. decode sets one field per call by FieldId number.
 */
package com.alibaba.wukong.idl.log.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

public final class AlarmModel implements Marshal {

    // 本地时间
    @FieldId(1)
    public Long localDate;

    // 模块名称
    @FieldId(2)
    public String moduleName;

    /*
     * errorType to reason
     */
    @FieldId(3)
    public Map<String, String> reason;

    // 报警子类型
    @FieldId(4)
    public Integer subtype;

    // 报警子类型描述
    @FieldId(5)
    public String subtypeDesc;

    /**
     * Ids outside 1 to 5 are ignored. A later call with the same id replaces the earlier value.
     */
    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            localDate = (Long) val;
            break;
        case 2:
            moduleName = (String) val;
            break;
        case 3:
            // The unchecked cast verifies only that val is a Map.
            reason = (Map<String, String>) val;
            break;
        case 4:
            subtype = (Integer) val;
            break;
        case 5:
            subtypeDesc = (String) val;
            break;
        }

    }

}
