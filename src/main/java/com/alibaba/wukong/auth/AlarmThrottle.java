package com.alibaba.wukong.auth;

import com.alibaba.wukong.settings.CloudSetting;

import java.util.HashMap;
import java.util.Map;

/**
 * 报警节流: 每个模块在一个窗口 (默认 10 分钟, 系统属性 wk.alarm.window 毫秒数可改) 内只报一次,
 * 窗口内其余的只计数。云端配置 "wk_alarm"/"enable" 为 "0" 时关闭报警。
 */
public class AlarmThrottle {

    private static final long DEFAULT_WINDOW = 10 * 60 * 1000;

    // module -> start of its window
    private static final Map<String, Long> sRecorded = new HashMap<String, Long>();
    // module -> alarms held back in its window
    private static final Map<String, Integer> sCounters = new HashMap<String, Integer>();

    public static boolean isEnabled() {
        CloudSetting setting = CloudSettingStore.getInstance().get("wk_alarm", "enable");
        return setting == null || !"0".equals(setting.getValue());
    }

    /**
     * True when the module has no open window (first alarm, or its window is over); otherwise
     * the alarm is counted and held back.
     */
    public static synchronized boolean shouldRecord(String module, Integer subtype) {
        Long start = sRecorded.get(module);
        if (start == null || System.currentTimeMillis() - start >= window()) {
            sRecorded.remove(module);
            return true;
        }
        Integer count = sCounters.get(module);
        sCounters.put(module, count == null ? 1 : count + 1);
        return false;
    }

    public static synchronized boolean hasRecorded(String module) {
        return sRecorded.containsKey(module);
    }

    /**
     * Opens the module's window now.
     */
    public static synchronized void markRecorded(String module) {
        sRecorded.put(module, System.currentTimeMillis());
    }

    public static synchronized void resetCounter(String module) {
        sCounters.put(module, 0);
    }

    private static long window() {
        return Long.getLong("wk.alarm.window", DEFAULT_WINDOW);
    }
}
