/*
 * Small helpers that read the app's version name and manifest meta-data, and compare the running
 * API level.
 */
package com.alibaba.wukong.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Android 相关的工具
 */
public class AndroidTools {

    public static String getVersionName(Context context) {
        // Any exception, including an unknown package, gives null.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the manifest meta-data value, or null when absent
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none, and that case gives null instead
            // of throwing.
            Bundle metaData = ai.metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isCompatibleApiLevel(int apiLevel) {
        // For example, running on 21 with apiLevel 19 gives true; apiLevel 23 gives false.
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
