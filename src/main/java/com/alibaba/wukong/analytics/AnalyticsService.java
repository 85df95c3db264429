/*
 * Sends operational error alarms to the server in the background, either throttled per module or
 * directly. The public alarm and alarmDirect overloads turn their input into an AlarmModel and
 * hand it to alarmImpl. alarmImpl drops the model unless a user is logged in, then starts a
 * ThreadTask on WKManager's executor. In that task, the AlarmThrottle state, keyed by module name,
 * decides whether the model goes out through the AnalyticsRpcClient held by the singleton.
 */
package com.alibaba.wukong.analytics;

import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.AlarmThrottle;
import com.alibaba.wukong.auth.AnalyticsRpcClient;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.base.ThreadTask;
import com.alibaba.wukong.idl.log.models.AlarmModel;

import java.util.Map;

/**
 * android数据分析收集组件
 */
public class AnalyticsService {

    private AnalyticsRpcClient analyticsRpc = new AnalyticsRpcClient();

    public class ModuleType {
        /**
         * 鉴权模块
         */
        public static final String MODULE_AUTH = "auth";

        /**
         * 基础模块
         */
        public static final String MODULE_BASE = "base";

        /**
         * IM模块
         */
        public static final String MODULE_IM = "im";
    }

    private AnalyticsService() {
    }

    /**
     * The instance is created when InstanceHandler is first loaded, which happens on the first
     * call here; JVM class initialisation makes that creation happen once even with concurrent
     * callers.
     */
    public static AnalyticsService getInstance() {
        return InstanceHandler.sInstance;
    }

    static class InstanceHandler {
        public static AnalyticsService sInstance = new AnalyticsService();

        private InstanceHandler() {
        }
    }

    /**
     * 发送运维级错误数据报警，进行节流限制的统计记录（推荐）
     *
     * 某个模块的错误只有在通过节流检查时才会发送。
     *
     * @param alarm  报警信息.
     */
    public void alarm(WKAlarm alarm) {
        if (alarm != null) {
            alarmImpl(alarm.convertToModel(), false);
        }
    }

    /**
     * 同{@link #alarm(com.alibaba.wukong.analytics.WKAlarm)}
     * @deprecated
     *
     * @param moduleName  模块名称.
     * @param subtype     错误类型id.
     * @param extra       错误信息.
     */
    @Deprecated
    public void alarm(String moduleName, int subtype, Map<String, String> extra) {
        // Routes through alarm(WKAlarm), so this legacy form is still throttled.
        WKAlarm alarm = new WKAlarm();
        alarm.moduleName = moduleName;
        alarm.subtype = subtype;
        alarm.extra = extra;
        alarm(alarm);
    }

    /**
     * 直接发送运维级错误数据报警（不推荐）
     *
     * 此接口没有节流限制，直接发送数据。
     *
     * @param alarm  报警信息.
     */
    public void alarmDirect(WKAlarm alarm) {
        if (alarm != null) {
            alarmImpl(alarm.convertToModel(), true);
        }
    }

    /**
     * 同{@link #alarmDirect(com.alibaba.wukong.analytics.WKAlarm)}
     * @deprecated
     *
     * @param moduleName  模块名称.
     * @param subtype     错误类型id.
     * @param extra       错误信息.
     */
    @Deprecated
    public void alarmDirect(String moduleName, int subtype, Map<String, String> extra) {
        // Unlike the throttled overload, this fills an AlarmModel directly, and extra becomes its
        // reason map.
        AlarmModel alarm = new AlarmModel();
        alarm.moduleName = moduleName;
        alarm.subtype = subtype;
        alarm.reason = extra;
        alarmImpl(alarm, true);
    }

    private void alarmImpl(final AlarmModel alarmModel, final boolean direct) {
        if (alarmModel == null) {
            Log.w("WKLog", "PARAMETER_ERR");
            return;
        }

        // Alarms raised while logged out are discarded without any log entry.
        if (!AuthService.getInstance().isLogin()) {
            return;
        }

        new ThreadTask<Void, Void>(null, false, WKManager.getExecutor()) {
            @Override
            public void onExecuteRpc(Void params, Callback<Void> callback) {
                // When throttling is disabled nothing is sent, not even a direct alarm.
                if (AlarmThrottle.isEnabled()) {
                    String moduleName = alarmModel.moduleName;
                    // A direct alarm skips shouldRecord; a throttled one is sent only when
                    // shouldRecord allows that module and subtype.
                    if (direct || AlarmThrottle.shouldRecord(moduleName, alarmModel.subtype)) {
                        alarmModel.localDate = System.currentTimeMillis();
                        analyticsRpc.send(alarmModel, callback);

                        // 异常记录控制
                        if (!AlarmThrottle.hasRecorded(moduleName)) {
                            AlarmThrottle.markRecorded(moduleName);
                            AlarmThrottle.resetCounter(moduleName);
                        }
                    }
                }
            }
        }.start();
    }

}
