/*
 * Plain holder of a code string and its expiry value for CodeInfo; the deprecated getCode returns
 * the same value as getQRCode.
 */
package com.alibaba.wukong.im.base;

import com.alibaba.wukong.im.CodeInfo;

public class CodeInfoImpl implements CodeInfo {

    public String mCode;

    public long mExpires;

    @Override
    @Deprecated
    public String getCode() {
        return getQRCode();
    }

    @Override
    public String getQRCode() {
        return mCode;
    }

    @Override
    public long getExpires() {
        return mExpires;
    }

}
