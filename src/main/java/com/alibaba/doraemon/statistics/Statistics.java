/*
 * Declares the statistics facade: setup and teardown, the user id, offline duration events with
 * sub-events, monitor-style counts, rates and durations, registration and commits of dimension and
 * measure sets, warn and fault events, case records, upload, and listeners. The offline duration
 * methods come in overloads with and without a module name.
 */
package com.alibaba.doraemon.statistics;

import android.app.Application;

import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.Map;
import java.util.Set;

/**
 * 统计：离线耗时事件（调试/灰度下交给 StatisticsListener），以及 UT/AppMonitor 的上报
 */
public interface Statistics {

    /**
     * Narrower view returned by getAtomStatistics; it offers only start and end duration
     * measurement, with the same three-part key as startDurationStatistics.
     */
    interface AtomStatistics {
        void startDurationStatistics(String moduleName, String monitorPoint, String measureName);

        void endDurationStatistics(String moduleName, String monitorPoint, String measureName);
    }

    /**
     * Takes the Application plus ttid, debug mode, app key and secret; uninitTBS is the matching
     * teardown.
     */
    void initTBS(Application app, String ttid, int debugMode, String appKey, String secret);

    void uninitTBS();

    void setUid(String uid);

    String getUid();

    /**
     * The single-argument forms carry no module; the overloads further down take the same event
     * and sub-event names with a module first.
     */
    void startOffLineDurationStatistics(String event);

    void endOffLineDurationStatistics(String event);

    void startOffLineSubDurationStatistics(String event, String subEvent);

    void endOffLineSubDurationStatistics(String event, String subEvent);

    void startOffLineDurationStatistics(String module, String event);

    void endOffLineDurationStatistics(String module, String event);

    void startOffLineSubDurationStatistics(String module, String event, String subEvent);

    void endOffLineSubDurationStatistics(String module, String event, String subEvent);

    /**
     * Take an array of names in place of a single module and event, together with one sub-event
     * name.
     */
    void startOffLineSubDurationStatistics(String[] moduleEvents, String subEvent);

    void endOffLineSubDurationStatistics(String[] moduleEvents, String subEvent);

    void removeOffLineDurationStatistics(String event);

    /**
     * Takes a duration already measured in milliseconds rather than a start and end pair.
     */
    void reportOffLineDurationStatistics(String event, long millis);

    void startDurationStatistics(String module, String monitorPoint, String measureName);

    void endDurationStatistics(String module, String monitorPoint, String measureName);

    /**
     * The two count overloads differ only by an explicit measure name.
     */
    void commitCountEvent(String module, String monitorPoint, double value);

    void commitCountEvent(String module, String monitorPoint, String measureName, double value);

    void commitRateSuccess(String module, String monitorPoint);

    void commitRateSuccess(String module, String monitorPoint, String arg);

    /**
     * Failure rates carry an error code and a message; the arg overloads add one extra string to
     * both success and failure.
     */
    void commitRateFail(String module, String monitorPoint, String errorCode, String errorMsg);

    void commitRateFail(String module, String monitorPoint, String arg, String errorCode, String errorMsg);

    /**
     * Registration takes a single measure name, a MeasureSet, dimension and measure sets together,
     * or plain string sets.
     */
    void registerMeasure(String module, String monitorPoint, String measure);

    void register(String module, String monitorPoint, MeasureSet measureSet);

    void register(String module, String monitorPoint, DimensionSet dimensionSet, MeasureSet measureSet);

    void registerStatEvent(String module, String monitorPoint, Set<String> dimensionSet, Set<String> measureSet);

    /**
     * The commit overloads match the registration shapes: value sets, one value with dimensions, a
     * bare value, or string-keyed maps.
     */
    void commit(String module, String monitorPoint, DimensionValueSet dimensionValues, MeasureValueSet measureValues);

    void commit(String module, String monitorPoint, DimensionValueSet dimensionValues, double value);

    void commit(String module, String monitorPoint, double value);

    void commitStatEvent(String module, String monitorPoint, Map<String, String> dimensionValues,
                         Map<String, Double> measureValues);

    void commitWarnEvent(String page, String arg1, String arg2, double warnCode);

    void commitWarnEvent(String page, String arg1, String arg2, double warnCode, String[] args);

    void commitFaultEvent(int faultCode);

    /**
     * caseType 为 StatisticsImpl.CASE_TYPE_*
     */
    void recordStatistics(int caseType, String event, String... args);

    void uploadStatistics();

    /**
     * Returns the narrower start and end duration view declared above.
     */
    AtomStatistics getAtomStatistics();

    /**
     * Registered listeners receive the callbacks declared in StatisticsListener.
     */
    void registerStatisticsListener(StatisticsListener l);

    void unregisterStatisticsListener(StatisticsListener l);
}
