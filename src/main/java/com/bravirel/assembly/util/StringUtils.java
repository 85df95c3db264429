/*
 * Static helpers: the wifi MAC address, a blank-string test, date formatting, the app's version
 * name and code, and dp-to-pixel conversion. Lookups that can fail log the error and return "" or
 * 0 instead of throwing.
 */
package com.bravirel.assembly.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串与设备信息工具
 */
public class StringUtils {
    private static final String TAG = "StringUtils";

    /**
     * 设备 MAC 地址, used as the device token; "" when the wifi service gives none.
     */
    public static String getMacAdress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            }
        } catch (Exception e) {
            Log.e(TAG, "getMacAdress:" + e.getMessage());
        }
        return "";
    }

    /**
     * null, empty or blank text
     */
    public static boolean isStringDataNull(String str) {
        // trim makes whitespace-only text count as empty: "  " gives true.
        return str == null || str.trim().length() == 0;
    }

    public static String getDateMMSS(long time) {
        // Builds a new formatter on each call, using the device's default locale and time zone;
        // time is in milliseconds since the epoch.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /**
     * 当前版本名
     */
    public static String getVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Both version getters share getPackageInfo, so a failed lookup gives "" here and 0 for
        // the code.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 11 dp at density 1.5 is 16.5, plus 0.5 is 17.
        return (int) (dpValue * scale + 0.5f);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks only for the basic package info, which includes both version fields.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Log.e(TAG, "getPackageInfo:" + e.getMessage());
            return null;
        }
    }
}
