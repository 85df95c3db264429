/*
 * Declares a follow relation with another user, keyed by openId with a tag and a last-modified
 * time, plus the enum that maps long codes to follow states.
 */
package com.alibaba.wukong.im;

import java.io.Serializable;

public interface Follow extends Serializable, Comparable<Follow> {

    long getOpenId();

    /**
     * 关注关系
     * 
     * @return 0 -> following; 1 -> follower.
     */
    long getTag();

    /**
     * 获取最后修改时间
     * 
     * @return 为了获取更新记录使用
     */
    long getLastModify();

    /**
     * 关注关系枚举类
     *
     */
    public enum FollowStatus {
        /** 我关注了他 */
        FOLLOWING(0L),
        /** 我是他的粉丝 */
        FOLLOWER(1L),
        /** 互相关注 */
        BOTHWAY_FOLLOW(2L),
        /** 未建立关注关系 */
        STRANGE(-1L);

        private long status;

        FollowStatus(long status) {
            this.status = status;
        }

        public long getStatus() {
            return status;
        }

        /**
         * Unknown codes fall back to STRANGE, so fromValue(2) gives BOTHWAY_FOLLOW but
         * fromValue(7) gives STRANGE.
         */
        public static FollowStatus fromValue(long status) {
            FollowStatus[] aryFollowStatus = FollowStatus.values();
            for (FollowStatus d : aryFollowStatus) {
                if (d.status == status) {
                    return d;
                }
            }
            return STRANGE;
        }

    }
}
