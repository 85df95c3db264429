/*
 * Read-only profile of a user: id, nickname, avatar and mobile, plus the alias, its pinyin, the
 * remark sound and the remark extension that the current user attached. Gender maps the codes 1
 * and 2 to constants. Unlike the other enums in the package, it has no fromValue lookup.
 */
package com.alibaba.wukong.im;

import java.io.Serializable;
import java.util.Map;

/**
 * 用户资料
 */
public interface User extends Serializable {

    /**
     * 用户id
     */
    long openId();

    /**
     * 昵称
     */
    String nickname();

    /**
     * 头像url
     */
    String avatar();

    /**
     * 手机号
     */
    String mobile();

    /**
     * 当前用户为其设置的备注名
     */
    String alias();

    /**
     * 备注名拼音
     */
    String aliasPinyin();

    /**
     * 备注语音
     */
    String remarkSound();

    /**
     * 备注扩展
     */
    Map<String, String> remarkExtension();

    /**
     * 性别
     */
    public enum Gender {
        /** 男 */
        MALE(1),
        /** 女 */
        FEMALE(2);

        public final int value;

        Gender(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }
    }
}
