package com.alibaba.wukong.im;

import com.alibaba.wukong.base.RPCRequestHandler;
import com.alibaba.wukong.idl.auth.client.OAuthIService;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.idl.coldBoot.models.ColdBootTokenModel;
import com.selrovel.idl.client.ServiceFactory;

/**
 * cold boot rpc wrapper with {@link OAuthIService}: login with the token the app server signed
 */
public class ColdBootRpc {

    public <V> void alogin(ColdBootTokenModel token, RPCRequestHandler<OAuthModel, V> handler) {
        ServiceFactory.get(OAuthIService.class).alogin(token, handler);
    }
}
