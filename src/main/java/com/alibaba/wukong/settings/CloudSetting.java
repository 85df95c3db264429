/*
 * Immutable value for one cloud setting: the module it belongs to, its key, and its string value,
 * all fixed at construction.
 */
package com.alibaba.wukong.settings;

/**
 * 一项云端配置
 */
public class CloudSetting {
    private final String mModule;
    private final String mKey;
    private final String mValue;

    public CloudSetting(String module, String key, String value) {
        mModule = module;
        mKey = key;
        mValue = value;
    }

    public String getModule() {
        return mModule;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
