/*
 * Serializable record of the logged-in user. Its fields are package-private so AuthProvider can
 * fill and update them, while code outside the package only reads them through the getters.
 */
package com.alibaba.wukong.auth;

import java.io.Serializable;

/**
 * 登录用户的信息
 */
public class AuthInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    long mOpenId;
    String mDomain;
    String mNickname;
    int mStatus;
    String mMobile;

    public long getOpenId() {
        return mOpenId;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getNickname() {
        return mNickname;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getMobile() {
        return mMobile;
    }
}
