/*
 * Plain holder for a signed login request; AuthProvider copies these fields into the cold-boot
 * token model and turns openId into a string.
 */
package com.alibaba.wukong.auth;

/**
 * 签名登录参数: 由应用服务端为 openId 签名
 */
public class ALoginParam {
    public String domain;
    public long openId;
    public String nonce;
    public long timestamp;
    public String signature;

    @Override
    public String toString() {
        return "ALoginParam{domain=" + domain + ", openId=" + openId + ", nonce=" + nonce
                + ", timestamp=" + timestamp + ", signature=" + signature + "}";
    }
}
