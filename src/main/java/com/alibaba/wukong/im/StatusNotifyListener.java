/*
 * IMListener subtype with two hooks: IM status changes and pushed statuses of other devices.
 */
package com.alibaba.wukong.im;

import java.util.List;

/**
 * IM状态通知，回调在UI线程
 */
public interface StatusNotifyListener extends IMListener {

    void onStatusChanged(IMStatus status);

    void onDeviceStatusReceived(List<DeviceStatus> statusList);
}
