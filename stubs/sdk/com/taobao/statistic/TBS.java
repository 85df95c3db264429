// Stand-in for the UT/TBS user-tracking SDK (com.taobao.statistic), which no registry serves.
// Every call is accepted and does nothing.
package com.taobao.statistic;

import android.app.Application;

import java.util.Properties;

public class TBS {
    public static void setEnvironment(Application app) { }
    public static void turnDebug() { }
    public static void setChannel(String channel) { }
    public static void setKey(String appKey, String secret) { }
    public static void turnOnSecuritySDKSupport() { }
    public static void init() { }
    public static void uninit() { }
    public static void updateUserAccount(String account) { }
    public static void userRegister(String nick) { }

    public static class CrashHandler {
        public static void disableEffect() { }
        public static void setSubmitToSystemFlag() { }
        public static void turnOff() { }
    }

    public static class Ext {
        public static void commitEventBegin(String key, Properties properties) { }
        public static void commitEventEnd(String key, Properties properties) { }
        public static void commitEvent(int type, Object page, Object eventId) { }
        public static void commitEvent(String page, int type, Object arg1, Object arg2, Object arg3, String... args) { }
    }

    public static class Adv {
        public static void ctrlClicked(CT type, String key, String... args) { }
        public static void enter(String page, String[] args) { }
        public static void leave(String page, String[] args) { }
        public static void forceUpload() { }
    }

    public static class Page {
        public static void itemSelected(CT type, String key, int index) { }
    }
}
