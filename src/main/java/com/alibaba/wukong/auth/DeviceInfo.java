/*
 * Plain holder of a single app secret string, with a getter and a setter.
 */
package com.alibaba.wukong.auth;

/**
 * 设备信息
 */
@Deprecated
public class DeviceInfo {
    private String mAppSecret;

    public String getAppSecret() {
        return mAppSecret;
    }

    public void setAppSecret(String appSecret) {
        mAppSecret = appSecret;
    }
}
