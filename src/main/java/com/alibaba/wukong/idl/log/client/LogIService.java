/*
 * Declares one call that sends an AlarmModel; its reply type is Void.
 */
package com.alibaba.wukong.idl.log.client;

import com.alibaba.wukong.idl.log.models.AlarmModel;
import com.selrovel.idl.client.RequestHandler;

/**
 * 报警上报, /r/LogI/alarm.
 */
public interface LogIService {

    void alarm(AlarmModel alarm, RequestHandler<Void> handler);
}
