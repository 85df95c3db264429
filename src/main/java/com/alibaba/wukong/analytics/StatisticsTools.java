/*
 * Static bridge to the Doraemon statistics artifact, used to register and commit measures,
 * durations, rate events, counts and fault events. Each call looks up the "STATISTICS" artifact
 * afresh and does nothing when it is absent, so callers never need a null check. Every event
 * except fault events is filed under module name "WK". TimingStatistics measures the time between
 * start and end and commits it through commit as the totalTime measure.
 */
package com.alibaba.wukong.analytics;

import android.os.SystemClock;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StatisticsTools {

    /**
     * Measure key under which TimingStatistics reports the elapsed milliseconds.
     */
    public static final String MEASURE_TOTAL_TIME = "totalTime";

    public static final String MODULE_NAME = "WK";

    public static void register(String monitorPoint, String dimension) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.registerMeasure(MODULE_NAME, monitorPoint, dimension);
        }
    }

    public static void register(String monitorPoint, Set<String> dimensionSet, Set<String> measureSet) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.registerStatEvent(MODULE_NAME, monitorPoint, dimensionSet, measureSet);
        }
    }

    /**
     * Returns a new TimingStatistics in both branches; the artifact only matters later, when end
     * reaches commit, which skips the event if the artifact is missing.
     */
    public static TimingStatistics getTimingStatistics(String monitorPoint) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            return new TimingStatistics(monitorPoint);
        } else {
            return  new TimingStatistics(monitorPoint);
        }
    }

    public static void startDuration(String monitorPoint, String dimension) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.startDurationStatistics(MODULE_NAME, monitorPoint, dimension);
        }
    }

    public static void endDuration(String monitorPoint, String dimension) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.endDurationStatistics(MODULE_NAME, monitorPoint, dimension);
        }
    }

    /**
     * Commits a duration the caller has already measured, instead of using the
     * startDuration/endDuration pair.
     */
    public static void commitDuration(String monitorPoint, double duration) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commit(MODULE_NAME, monitorPoint, duration);
        }
    }

    public static void commit(String monitorPoint, Map<String, String> dimensions, Map<String, Double> measures) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commitStatEvent(MODULE_NAME, monitorPoint, dimensions, measures);
        }
    }

    public static void commitRateSuccess(String monitorPoint) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commitRateSuccess(MODULE_NAME, monitorPoint);
        }
    }
    /**
     * The overloads with sName pass that extra name on to the artifact; the shorter forms omit it.
     */
    public static void commitRateSuccess(String monitorPoint, String sName) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commitRateSuccess(MODULE_NAME, monitorPoint, sName);
        }
    }

    public static void commitRateFailure(String monitorPoint, String failureCode, String errMsg) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commitRateFail(MODULE_NAME, monitorPoint, failureCode, errMsg);
        }
    }
    public static void commitRateFailure(String monitorPoint, String sName, String failureCode, String errMsg) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commitRateFail(MODULE_NAME, monitorPoint, sName, failureCode, errMsg);
        }
    }

    /**
     * The only call here not tagged with MODULE_NAME; value goes to the artifact as given.
     */
    public static void commitFaultEvent(int value) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commitFaultEvent(value);
        }
    }

    public static void commitCountEvent(String monitorPoint, double value) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commitCountEvent(MODULE_NAME, monitorPoint, value);
        }
    }

    public static void commitCountEvent(String monitorPoint, String sName, double value) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commitCountEvent(MODULE_NAME, monitorPoint, sName, value);
        }
    }

    /**
     * Stopwatch for one monitor point: call start, then end one or more times, with each end
     * committing the time since the last start.
     */
    public static class TimingStatistics {

        /**
         * Uptime in milliseconds at the last start; it stays 0 until start is called, so an end
         * without a start reports the whole uptime since boot.
         */
        private long mUptime;
        private String mEvent;

        public TimingStatistics(String event) {
            mEvent = event;
        }

        public void start() {
            // SystemClock.uptimeMillis is monotonic, so wall-clock changes do not distort the
            // span, though time in deep sleep is not counted.
            mUptime = SystemClock.uptimeMillis();
        }

        public void end(Map<String, String> dimensions) {
            Map<String, Double> measures = new HashMap<String, Double>();
            // Example: start at uptime 5000 and end at 5320 gives totalTime 320.0, committed with
            // the caller's dimensions.
            double val = SystemClock.uptimeMillis() - mUptime;
            measures.put(MEASURE_TOTAL_TIME, val);
            StatisticsTools.commit(mEvent, dimensions, measures);
        }

        public void end() {
            Map<String, Double> measures = new HashMap<String, Double>();
            double val = SystemClock.uptimeMillis() - mUptime;
            measures.put(MEASURE_TOTAL_TIME, val);
            // Same as end(Map) but commits no dimensions.
            StatisticsTools.commit(mEvent, null, measures);
        }

    }

}
