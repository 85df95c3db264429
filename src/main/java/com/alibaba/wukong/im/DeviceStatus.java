/*
 * Read-only view of one status reported for another device of the same account, carrying device
 * type, a status kind, a raw status value and a timestamp. The kind comes from an integer through
 * StatusType.fromValue.
 */
package com.alibaba.wukong.im;

import java.io.Serializable;

/**
 * 当前账号其他设备的状态，由服务端推送，参见{@link StatusNotifyListener#onDeviceStatusReceived(java.util.List)}
 */
public interface DeviceStatus extends Serializable {

    /**
     * 设备类型
     */
    int deviceType();

    /**
     * 状态类型
     */
    StatusType type();

    /**
     * 状态值
     */
    int status();

    /**
     * 状态发生时间
     */
    long time();

    /**
     * 状态类型，服务端的取值未定，均为UNKNOWN
     */
    public enum StatusType {
        /** 未知类型 */
        UNKNOWN(-1);

        public final int value;

        StatusType(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }

        /**
         * Linear scan over values(). UNKNOWN(-1) is the only constant, so every input, -1 or any
         * other number, returns UNKNOWN.
         */
        public static StatusType fromValue(int value) {
            for (StatusType d : StatusType.values()) {
                if (d.typeValue() == value) {
                    return d;
                }
            }
            return UNKNOWN;
        }
    }
}
