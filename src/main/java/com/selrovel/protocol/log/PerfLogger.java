package com.selrovel.protocol.log;

/**
 * Performance lines of the connection.
 */
public class PerfLogger {

    public static void logBestInterval(int type, int interval) {
        LogHelper.getLogger().info("[Perf] best heartbeat interval type=" + type + " " + interval + "ms");
    }

    /**
     * One route lookup: connect time and whole time in ms.
     */
    public static void record(long connectTime, long transfer, boolean success) {
        LogHelper.getLogger().info("[Perf] lookup connect=" + connectTime + " total=" + transfer + " success=" + success);
    }
}
