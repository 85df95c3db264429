package com.alibaba.wukong.settings;

/**
 * 云端配置服务
 */
public interface CloudSettingService {

    /**
     * @return the setting, or null when none is stored
     */
    CloudSetting getCloudSetting(String module, String key);

    void updateCloudSetting(String module, String key, String value);
}
