/*
 * Singleton whose reads and writes go straight to the shared CloudSettingStore, addressed by
 * module and key; getCloudSetting returns whatever the store's get returns.
 */
package com.alibaba.wukong.settings;

import com.alibaba.wukong.auth.CloudSettingStore;

/**
 * 云端配置服务的实现, 配置存在 CloudSettingStore 里
 */
public class CloudSettingServiceImpl implements CloudSettingService {

    private CloudSettingServiceImpl() {
    }

    public static CloudSettingServiceImpl getInstance() {
        return InstanceHolder.sInstance;
    }

    @Override
    public CloudSetting getCloudSetting(String module, String key) {
        return CloudSettingStore.getInstance().get(module, key);
    }

    @Override
    public void updateCloudSetting(String module, String key, String value) {
        CloudSettingStore.getInstance().put(module, key, value);
    }

    /**
     * The JVM loads this holder on the first getInstance call, which creates the single instance
     * lazily.
     */
    static class InstanceHolder {
        static CloudSettingServiceImpl sInstance = new CloudSettingServiceImpl();
    }
}
