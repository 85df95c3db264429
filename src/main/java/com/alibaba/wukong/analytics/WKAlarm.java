/*
 * Copies an ops alarm's fields into an AlarmModel, with desc becoming subtypeDesc and extra
 * becoming reason.
 */
package com.alibaba.wukong.analytics;

import com.alibaba.wukong.idl.log.models.AlarmModel;

import java.util.Map;

/**
 * 运维报警
 */
public class WKAlarm {
    // 模块名称
    public String moduleName;
    // 报警子类型
    public int subtype;
    // 子类型描述
    public String desc;
    // errorType to reason
    public Map<String, String> extra;

    public AlarmModel convertToModel() {
        AlarmModel model = new AlarmModel();
        model.moduleName = moduleName;
        model.subtype = subtype;
        model.subtypeDesc = desc;
        // The map reference is shared rather than copied, so later changes to extra also show in
        // the model.
        model.reason = extra;
        return model;
    }
}
