/*
 * Static entry point that holds the application context and the running mode, and hands out
 * components by name. init sets the context and chooses debug or release mode from the debuggable
 * flag. getArtifact is synchronized, so each cached component is built at most once. CACHE,
 * CRASHMONITOR and AUDIO are served before the context check and work without init. TRACE and
 * STATISTICS return null until init has run, and so does any unknown name.
 */
package com.alibaba.doraemon;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.alibaba.doraemon.audio.AudioMagician;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.crash.CrashMonitor;
import com.alibaba.doraemon.impl.threadpool.ThreadImpl;
import com.alibaba.doraemon.impl.trace.TraceImpl;

/**
 * 基础组件入口：按名称获取各个组件（THREAD/STATISTICS/TRACE/CACHE/CRASHMONITOR/AUDIO）
 */
public class Doraemon {

    private static final String TAG = "Doraemon";

    /**
     * MODE_GRAY is never assigned here; init chooses only MODE_DEBUG or MODE_RELEASE.
     */
    public static final int MODE_DEBUG   = 0;
    public static final int MODE_GRAY    = 1;
    public static final int MODE_RELEASE = 2;

    /**
     * 统计实现按类名加载，缺少时 STATISTICS 为 null（调用方都做了判空）
     */
    private static final String STATISTICS_IMPL = "com.alibaba.doraemon.impl.statistics.StatisticsImpl";

    private static Context sContext;
    /**
     * Release mode until init runs.
     */
    private static int     sRunningMode = MODE_RELEASE;
    private static Object  sStatistics;
    private static Cache   sCache;
    private static CrashMonitor sCrashMonitor;
    private static AudioMagician sAudioMagician;

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
        // 可调试的包按调试模式运行
        boolean debuggable = (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        sRunningMode = debuggable ? MODE_DEBUG : MODE_RELEASE;
    }

    public static Context getContext() {
        return sContext;
    }

    public static int getRunningMode() {
        return sRunningMode;
    }

    /**
     * THREAD 每次返回新的（只能启动一次的）ThreadImpl；THREAD 和 CACHE 不会为 null，
     * 需要 Context 的组件在 init 之前为 null
     */
    public static synchronized Object getArtifact(String name) {
        if ("THREAD".equals(name)) {
            // Builds a new anonymous subclass on every call, so two callers never share one.
            return new ThreadImpl() { };
        } else if ("CACHE".equals(name)) {
            if (sCache == null) {
                sCache = new Cache();
            }
            return sCache;
        } else if ("CRASHMONITOR".equals(name)) {
            if (sCrashMonitor == null) {
                // The CrashMonitor constructor installs itself as the default uncaught-exception
                // handler, so creating it here is what starts crash reporting. Caching it keeps
                // that from happening twice.
                sCrashMonitor = new CrashMonitor();
            }
            return sCrashMonitor;
        } else if ("AUDIO".equals(name)) {
            if (sAudioMagician == null) {
                sAudioMagician = new AudioMagician();
            }
            return sAudioMagician;
        } else if (sContext == null) {
            DoraemonLog.w(TAG, name + " needs Doraemon.init first");
            return null;
        } else if ("TRACE".equals(name)) {
            return new TraceImpl();
        } else if ("STATISTICS".equals(name)) {
            if (sStatistics == null) {
                try {
                    // Looks up a constructor taking a Context. If that fails, sStatistics stays
                    // null and the lookup is tried again on the next request.
                    sStatistics = Class.forName(STATISTICS_IMPL).getConstructor(Context.class).newInstance(sContext);
                } catch (Exception e) {
                    DoraemonLog.w(TAG, "statistics unavailable: " + e);
                }
            }
            return sStatistics;
        }
        // Reached only for unknown names once init has run.
        return null;
    }
}
