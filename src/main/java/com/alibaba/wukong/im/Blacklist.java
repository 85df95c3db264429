/*
 * Declares a blacklist relation with another user, keyed by openId with a last-modified time, plus
 * the status enum whose long codes are what BlacklistDatabase stores and what fromValue maps back.
 */
package com.alibaba.wukong.im;

import java.io.Serializable;

public interface Blacklist extends Serializable, Comparable<Blacklist> {

    long getOpenId();

    /**
     * 获取最后修改时间
     * 
     * @return 为了获取更新记录使用
     */
    long getLastModify();

    /**
     * 黑名单状态枚举类
     */
    public enum BlacklistStatus {
        /** 正常 */
        NORMAL(-1L),
        /** 黑名单中 */
        BLACKLISTING(0L),
        BLACKLISTED(1L),
        /** 双向与黑名单关系 */
        BOTH(2L);

        private long status;

        BlacklistStatus(long status) {
            this.status = status;
        }

        public long getStatus() {
            return status;
        }

        /**
         * Linear scan over the constants; a code with no match, such as 5, yields NORMAL, which is
         * also the constant for -1.
         */
        public static BlacklistStatus fromValue(long status) {
            BlacklistStatus[] aryBlacklistStatus = BlacklistStatus.values();
            for (BlacklistStatus d : aryBlacklistStatus) {
                if (d.status == status) {
                    return d;
                }
            }
            return NORMAL;
        }
    }
}
