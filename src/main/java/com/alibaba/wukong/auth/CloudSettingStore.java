/*
 * Keeps cloud settings as strings in PrefsTools and raises one shared version counter on each put.
 * A missing or empty value reads back as null, so putting null clears an entry.
 */
package com.alibaba.wukong.auth;

import android.text.TextUtils;

import com.alibaba.wukong.settings.CloudSetting;
import com.alibaba.wukong.utils.PrefsTools;

/**
 * 云端配置的存储: 每项存在 PrefsTools 的 "wk_set_module_key" 下, 每次更新版本号加一
 */
public class CloudSettingStore {
    private static final String KEY_VERSION = "wk_set_ver";
    private static final String KEY_PREFIX = "wk_set_";

    private CloudSettingStore() {
    }

    public static CloudSettingStore getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * 配置的版本号
     */
    public long getVersion() {
        return PrefsTools.getInstance().getLong(KEY_VERSION, 0);
    }

    public CloudSetting get(String module, String key) {
        // For example, module wk_alarm with key enable is stored under wk_set_wk_alarm_enable.
        String value = PrefsTools.getInstance().getString(KEY_PREFIX + module + "_" + key, "");
        return TextUtils.isEmpty(value) ? null : new CloudSetting(module, key, value);
    }

    public synchronized void put(String module, String key, String value) {
        PrefsTools.getInstance().setString(KEY_PREFIX + module + "_" + key, value == null ? "" : value);
        // The version is read and then written, which is why put is synchronized; get only reads a
        // single key.
        PrefsTools.getInstance().setLong(KEY_VERSION, getVersion() + 1);
    }

    static class InstanceHolder {
        static CloudSettingStore sInstance = new CloudSettingStore();
    }
}
