package com.alibaba.wukong.idl.auth.client;

import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.idl.coldBoot.models.ColdBootTokenModel;
import com.selrovel.idl.client.RequestHandler;

/**
 * 登录, /r/OAuthI/&lt;method&gt;. alogin and refreshToken are sent before /reg succeeds
 * (AuthExtension.noAuthUris).
 */
public interface OAuthIService {

    // login with the signature the app server made for openId
    void alogin(ColdBootTokenModel token, RequestHandler<OAuthModel> handler);

    // login by account and password, or by mobile and the code of sendLoginSms; register creates
    // the account
    void login(String account, String password, Boolean register, RequestHandler<OAuthModel> handler);

    void sendLoginSms(String mobile, RequestHandler<Void> handler);

    void refreshToken(String refreshToken, RequestHandler<OAuthModel> handler);

    void kickout(Integer deviceType, String deviceId, RequestHandler<Void> handler);
}
