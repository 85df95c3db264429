/*
 * Static facade that forwards custom events, clicks, page enter and leave records, account updates
 * and performance events to the TBS tracking library, and configures TBS, AppMonitor and a crash
 * reporter in init. A static initializer checks once whether the TBS and AppMonitor classes can be
 * loaded. Every method except commitEvent and initMotuCrashReporter checks that flag first: when
 * it is false, the method throws if the host package equals DD_PACKAGE, and otherwise logs a
 * warning and returns. sContext and sCurrentUserId are shared static state set through setters, so
 * setContext should run before any other call.
 */
package com.alibaba.doraemon.impl.statistics.ut;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.wukong.auth.aj;
import com.alibaba.wukong.auth.ak;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import java.util.Properties;

public class DoraemonUT {
    private static final String TAG = "DoraemonUT";

    /**
     * Read by the guards, getVersionName and initMotuCrashReporter. init does not set it, so
     * setContext must come first.
     */
    private static Context sContext;
    public static final String DD_PACKAGE = "com.alibaba.android.rimet";

    /**
     * Written only by the static initializer below. Every guarded method branches on it before
     * calling into TBS.
     */
    public static boolean sHasUTPkg = false;
    /**
     * Null or empty means page records carry only the caller's own argument. Otherwise the page
     * records are prefixed with a userId entry.
     */
    private static String sCurrentUserId = null;
    /**
     * Passed unchanged to AppMonitor.setStatisticsInterval during init.
     */
    private static int MOTU_FG_INTERVAL = 600;

    public static void setContext(Context context) {
        sContext = context;
    }

    static {
        try {
            // Class.forName throws if a class is missing. Loading either class failing therefore
            // leaves the flag false through the catch below.
            Class<?> tbs = Class.forName("com.taobao.statistic.TBS");
            Class<?> am = Class.forName("com.alibaba.mtl.appmonitor.AppMonitor");
            if (tbs != null && am != null) {
                sHasUTPkg = true;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            sHasUTPkg = false;
        }
    }

    /**
     * Starts a timed custom event under key. Unlike the click and page methods, errors raised by
     * TBS here reach the caller.
     */
    public static void customEventBegin(String key, Properties properties) {
        if (!sHasUTPkg) {
            // The same guard is repeated in each public entry point. A missing library is fatal
            // only inside the DD_PACKAGE app and is a logged no-op elsewhere.
            if (DD_PACKAGE.equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        TBS.Ext.commitEventBegin(key, properties);
    }

    /**
     * Ends the event begun by customEventBegin with the same key. No try/catch wraps the TBS call.
     */
    public static void customEventEnd(String key, Properties properties) {
        if (!sHasUTPkg) {
            if (DD_PACKAGE.equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        TBS.Ext.commitEventEnd(key, properties);
    }

    /**
     * Records a button-type control click with optional extra strings. Any Throwable from TBS is
     * printed and swallowed.
     */
    public static void ctrlClicked(String key, String... objects) {
        if (!sHasUTPkg) {
            if (DD_PACKAGE.equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        try {
            TBS.Adv.ctrlClicked(CT.Button, key, objects);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a selection at index as a button-type item. Failures are printed, not rethrown.
     */
    public static void itemClicked(String key, int index) {
        if (!sHasUTPkg) {
            if (DD_PACKAGE.equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        try {
            TBS.Page.itemSelected(CT.Button, key, index);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void setCurrentUserId(String currentUserId) {
        sCurrentUserId = currentUserId;
    }

    public static String getCurrentUserId() {
        return sCurrentUserId;
    }

    /**
     * Same as enterPage(from, null). With no user id set, TBS then receives a one-element array
     * holding null.
     */
    public static void enterPage(String from) {
        enterPage(from, null);
    }

    public static void enterPage(String from, String to) {
        if (!sHasUTPkg) {
            if (DD_PACKAGE.equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        try {
            // For example, with sCurrentUserId "42" and to "a=1", TBS receives {"userId=42,a=1"}.
            // With to null, it receives {"userId=42"}.
            if (TextUtils.isEmpty(sCurrentUserId)) {
                TBS.Adv.enter(from, new String[]{to});
            } else {
                String toStr = "userId=" + sCurrentUserId;
                if (!TextUtils.isEmpty(to)) {
                    toStr += "," + to;
                }
                TBS.Adv.enter(from, new String[]{toStr});
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void leavePage(String from) {
        leavePage(from, null);
    }

    /**
     * Mirrors enterPage, building the same single-element argument array but sending it to
     * TBS.Adv.leave.
     */
    public static void leavePage(String from, String to) {
        if (!sHasUTPkg) {
            if (DD_PACKAGE.equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        try {
            if (TextUtils.isEmpty(sCurrentUserId)) {
                TBS.Adv.leave(from, new String[]{to});
            } else {
                String toStr = "userId=" + sCurrentUserId;
                if (!TextUtils.isEmpty(to)) {
                    toStr += "," + to;
                }
                TBS.Adv.leave(from, new String[]{toStr});
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards straight to TBS with no availability check and no exception handling.
     */
    public static void commitEvent(int type, Object pageInstance, Object eventId) {
        TBS.Ext.commitEvent(type, pageInstance, eventId);
    }

    /**
     * StrictMode, used on both sides of the initialization, needs API level 9.
     */
    @TargetApi(9)
    public static void init(final Application app, final String ttid, final int runningMode, final String appKey, final String secret) {
        if (!sHasUTPkg) {
            if (DD_PACKAGE.equals(app.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        // The outer try/finally restores a StrictMode policy even when any setup step throws. The
        // inner catch prints and absorbs those failures.
        try {
            try {
                if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode()) {
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build()); // 初始化期间关闭StrictMode
                }
                TBS.setEnvironment(app);
                TBS.CrashHandler.disableEffect();
                TBS.CrashHandler.setSubmitToSystemFlag();

                if (runningMode == Doraemon.MODE_DEBUG) {
                    TBS.turnDebug();
                }

                TBS.CrashHandler.turnOff();
                TBS.setChannel(ttid);
                TBS.setKey(appKey, "123456");
                TBS.turnOnSecuritySDKSupport();
                TBS.init();
                // The crash reporter is set up only outside debug mode. This needs sContext to be
                // set already, since initMotuCrashReporter and getVersionName read it.
                if (runningMode != Doraemon.MODE_DEBUG){
                    initMotuCrashReporter(runningMode, appKey, ttid);
                }
                AppMonitor.init(app);
                AppMonitor.setSampling(10000);
                AppMonitor.setStatisticsInterval(MOTU_FG_INTERVAL);
                AppMonitor.setRequestAuthInfo(true, appKey, null);
                AppMonitor.setChannel(ttid); // 渠道
                // Only MODE_RELEASE turns AppMonitor logging off. Every other mode, including ones
                // other than debug, leaves it on.
                if (runningMode == Doraemon.MODE_RELEASE) {
                    AppMonitor.enableLog(false);
                } else {
                    AppMonitor.enableLog(true);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        } finally {
            // Each branch adds only the leak checks available at that platform level.
            // Closable-object detection exists from Honeycomb (11) and registration-object
            // detection from Jelly Bean (16). All three log rather than crash.
            if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode()) {
                if (Build.VERSION.SDK_INT < 11) { // before Honeycomb
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                            .detectLeakedSqlLiteObjects()
                            .penaltyLog()
                            .build());
                } else if (Build.VERSION.SDK_INT < 16) { // before Jelly Bean
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                            .detectLeakedSqlLiteObjects()
                            .detectLeakedClosableObjects()
                            .penaltyLog()
                            .build());
                } else {
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                            .detectLeakedSqlLiteObjects()
                            .detectLeakedClosableObjects()
                            .detectLeakedRegistrationObjects()
                            .penaltyLog()
                            .build());
                }
            }
        }
    }

    /**
     * Shuts TBS down. Any Throwable is printed and ignored.
     */
    public static void uninit() {
        if (!sHasUTPkg) {
            if (DD_PACKAGE.equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        try {
            TBS.uninit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty ids are dropped silently. Otherwise the id is passed to TBS without a
     * try/catch.
     */
    public static void updateUserAccount(String portalId) {
        if (!sHasUTPkg) {
            if (DD_PACKAGE.equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        if (!TextUtils.isEmpty(portalId)) {
            TBS.updateUserAccount(portalId);
        }
    }

    /**
     * Builds a config object, then hands it to the reporter singleton together with sContext,
     * appKey, the package version name, ttid and an empty string. It has no availability guard of
     * its own and relies on init having passed its check.
     */
    public static void initMotuCrashReporter(int runningMode,String appKey, String ttid) {

        // 崩溃上报配置
        ak sdkConfig = new ak();
        sdkConfig.k(true);
        sdkConfig.g(true);
        sdkConfig.i(true);
        sdkConfig.h(true);
        // When reached from init this argument is always false, because init calls this method
        // only when runningMode is not debug.
        sdkConfig.f(runningMode == Doraemon.MODE_DEBUG);
        sdkConfig.l(true);
        sdkConfig.j(true);

        aj.O().a(sContext,
                appKey,
                getVersionName(),
                ttid, // 渠道
                "",
                sdkConfig);

        aj.O().k("");
    }

    /**
     * Skipped for a null or empty nickname. TBS errors propagate to the caller.
     */
    public static void userRegister(String nickName) {
        if (!sHasUTPkg) {
            if (DD_PACKAGE.equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        if (!TextUtils.isEmpty(nickName)) {
            TBS.userRegister(nickName);
        }
    }

    /**
     * Asks TBS to send pending records now. Failures are printed and swallowed.
     */
    public static void forceUpload() {
        if (!sHasUTPkg) {
            if (DD_PACKAGE.equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        try {
            TBS.Adv.forceUpload();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the varargs unchanged to TBS.Ext.commitEvent. No catch wraps the call.
     */
    public static void commitPerfEvent(String eventId, int type, Object eventName, Object arg1, Object arg2, String... args) {
        if (!sHasUTPkg) {
            if (DD_PACKAGE.equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        TBS.Ext.commitEvent(eventId, type, eventName, arg1, arg2, args);
    }

    public static void commitPerfEvent(String eventId, int type, Object eventName, Object arg1, Object arg2) {
        if (!sHasUTPkg) {
            if (DD_PACKAGE.equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        // Delegates with an empty array, so the guard runs a second time, harmlessly, in the
        // overload above.
        DoraemonUT.commitPerfEvent(eventId, type, eventName, arg1, arg2, new String[]{});
    }

    private static String getVersionName() {
        // Returned unchanged when the package lookup throws NameNotFoundException.
        String versionName = "1.0.0";
        try {
            versionName = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

}
