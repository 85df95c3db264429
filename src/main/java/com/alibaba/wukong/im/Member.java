/*
 * Pairs a conversation member's user profile with a role. RoleType maps the integer role codes to
 * constants, and fromValue scans every constant and returns the first one whose code matches.
 */
package com.alibaba.wukong.im;

/**
 * 会话成员
 */
public interface Member {

    User user();

    RoleType roleType();

    /**
     * 成员角色
     */
    public enum RoleType {
        /** 普通成员 */
        ORDINARY(0),
        /** 群主 */
        MASTER(1);

        public final int value;

        RoleType(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * 未知的值按ORDINARY处理
         */
        public static RoleType fromValue(int value) {
            // Example: fromValue(1) gives MASTER, fromValue(0) gives ORDINARY, and fromValue(7)
            // matches nothing and falls through to ORDINARY.
            for (RoleType d : RoleType.values()) {
                if (d.typeValue() == value) {
                    return d;
                }
            }
            return ORDINARY;
        }
    }
}
