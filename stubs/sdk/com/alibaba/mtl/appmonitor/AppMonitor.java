// Stand-in for the AppMonitor SDK (com.alibaba.mtl.appmonitor), which no registry serves.
// Every call is accepted and does nothing.
package com.alibaba.mtl.appmonitor;

import android.app.Application;

import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

public class AppMonitor {
    public static void init(Application app) { }
    public static void setSampling(int sampling) { }
    public static void setStatisticsInterval(int seconds) { }
    public static void setRequestAuthInfo(boolean security, String appKey, String secret) { }
    public static void setChannel(String channel) { }
    public static void enableLog(boolean enable) { }
    public static void register(String module, String monitorPoint, MeasureSet measures) { }
    public static void register(String module, String monitorPoint, MeasureSet measures, DimensionSet dimensions) { }

    public static class Stat {
        public static void begin(String module, String monitorPoint, String measure) { }
        public static void end(String module, String monitorPoint, String measure) { }
        public static void commit(String module, String monitorPoint, DimensionValueSet d, MeasureValueSet m) { }
        public static void commit(String module, String monitorPoint, DimensionValueSet d, double value) { }
        public static void commit(String module, String monitorPoint, double value) { }
        public static Transaction createTransaction(String module, String monitorPoint) {
            return new Transaction();
        }
    }

    public static class Counter {
        public static void commit(String module, String monitorPoint, double value) { }
        public static void commit(String module, String monitorPoint, String arg, double value) { }
    }

    public static class Alarm {
        public static void commitSuccess(String module, String monitorPoint) { }
        public static void commitSuccess(String module, String monitorPoint, String arg) { }
        public static void commitFail(String module, String monitorPoint, String code, String msg) { }
        public static void commitFail(String module, String monitorPoint, String arg, String code, String msg) { }
    }
}
