package com.alibaba.wukong.im;

import java.util.Map;

/**
 * A user as the cache and the user table hold it. mTag is the profile version; 0 means only the id
 * (and maybe a remark) is known, without a profile.
 */
@SuppressWarnings("serial")
public class UserEntity implements User {

    public long mOpenId;
    public long mTag;
    public String mNickname;
    public String mAvatar;
    public String mMobile;
    public String mCountryCode;
    public String mRemark;
    public Map<String, String> mExtension;
    public int mGender;
    public long mBirthday;
    public String mCity;
    public String mAlias;
    public String mAliasPinyin;
    public String mRemarkSound;
    public Map<String, String> mRemarkExtension;

    public long version() {
        return mTag;
    }

    /**
     * Takes the profile of a newer entity. The remark fields are taken only when the other one
     * carries a remark, so a profile read keeps the alias set earlier.
     */
    public void mergeFrom(UserEntity user) {
        if (user == null) {
            return;
        }
        mTag = user.mTag;
        mNickname = user.mNickname;
        mAvatar = user.mAvatar;
        mMobile = user.mMobile;
        if (user.mCountryCode != null) {
            mCountryCode = user.mCountryCode;
        }
        mRemark = user.mRemark;
        mExtension = user.mExtension;
        mGender = user.mGender;
        mBirthday = user.mBirthday;
        mCity = user.mCity;
        if (user.mAlias != null || user.mRemarkSound != null || user.mRemarkExtension != null) {
            mAlias = user.mAlias;
            mAliasPinyin = user.mAliasPinyin;
            mRemarkSound = user.mRemarkSound;
            mRemarkExtension = user.mRemarkExtension;
        }
    }

    @Override
    public long openId() {
        return mOpenId;
    }

    @Override
    public String nickname() {
        return mNickname;
    }

    @Override
    public String avatar() {
        return mAvatar;
    }

    @Override
    public String mobile() {
        return mMobile;
    }

    @Override
    public String alias() {
        return mAlias;
    }

    @Override
    public String aliasPinyin() {
        return mAliasPinyin;
    }

    @Override
    public String remarkSound() {
        return mRemarkSound;
    }

    @Override
    public Map<String, String> remarkExtension() {
        return mRemarkExtension;
    }
}
