/*
 * Mutable holder of one IM status value; full storage is the only kind defined.
 */
package com.alibaba.wukong.im;

/**
 * IM状态
 */
public class IMStatus {

    public StatusType mStatus;

    public enum StatusType {
        /** 存储空间已满 */
        STORAGE_FULL
    }
}
