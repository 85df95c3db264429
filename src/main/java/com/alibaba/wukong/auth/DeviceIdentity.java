/*
 * Generates a random identifier once and keeps it in PrefsTools so it survives restarts. init must
 * run before getDeviceId, which returns null until then.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.wukong.utils.PrefsTools;

import java.util.UUID;

/**
 * 设备标识: 第一次使用时生成, 存在 PrefsTools 里
 */
public class DeviceIdentity {
    private static final String KEY_DEVICE_ID = "wk_device_id";

    private volatile String mDeviceId;

    private DeviceIdentity() {
    }

    public static DeviceIdentity getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Synchronized so that two concurrent first calls cannot each generate and store a different
     * id.
     */
    public synchronized void init(Context context) {
        String deviceId = PrefsTools.getInstance().getString(KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(deviceId)) {
            // A UUID with its hyphens removed, which leaves 32 hex characters.
            deviceId = UUID.randomUUID().toString().replace("-", "");
            PrefsTools.getInstance().setString(KEY_DEVICE_ID, deviceId);
        }
        mDeviceId = deviceId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    static class InstanceHolder {
        static DeviceIdentity sInstance = new DeviceIdentity();
    }
}
