/*
 * Sends an AlarmModel through the log service's alarm call. The reply carries no data to convert,
 * so the callback only learns whether the call succeeded or failed.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.RPCRequestHandler;
import com.alibaba.wukong.idl.log.client.LogIService;
import com.alibaba.wukong.idl.log.models.AlarmModel;
import com.selrovel.idl.client.ServiceFactory;

/**
 * alarm rpc wrapper with {@link LogIService}
 */
public class AnalyticsRpcClient {

    public void send(AlarmModel alarm, Callback<Void> callback) {
        RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(callback) {
            @Override
            public Void convertDo(Void v) {
                return null;
            }
        };
        // The service proxy is looked up again on every send.
        ServiceFactory.get(LogIService.class).alarm(alarm, handler);
    }
}
