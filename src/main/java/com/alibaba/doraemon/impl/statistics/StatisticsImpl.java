/*
 * Routes app statistics to two kinds of destination. The first is in-memory duration tracking that
 * is reported to registered StatisticsListener objects. The second is a set of AppMonitor and
 * DoraemonUT calls that submit counters, rates, stats, page, click and account events. The offline
 * duration methods share mDurationEvents and mEventsList under the mDurationEvents lock: a start
 * call creates an entry, sub-event calls update it, and an end call reports and drops it once it
 * is complete. The AppMonitor-backed methods skip work in debug mode and check
 * DoraemonUT.sHasUTPkg, which either throws or logs and returns.
 */
package com.alibaba.doraemon.impl.statistics;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.statistics.aggregate.DurationEvent;
import com.alibaba.doraemon.impl.statistics.ut.DoraemonUT;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.statistics.StatisticsListener;
import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.appmonitor.Transaction;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.Measure;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;
import com.selrovel.protocol.log.BizLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds at most EVENT_MAX_SIZE open duration entries. The listener list and the duration map each
 * have their own lock. When both are needed, the locks are taken in the order mDurationEvents,
 * then mListeners.
 */
public class StatisticsImpl implements Statistics {
    /**
     * Values for the caseType of recordStatistics. Only CASE_TYPE_FRAGMENT and CASE_TYPE_CUSTOM
     * appear in its switch; the other cases there use literal numbers.
     */
    public static final int CASE_TYPE_ACTIVITY = 1;

    public static final int CASE_TYPE_FRAGMENT = 2;

    public static final int CASE_TYPE_CUSTOM = 3;

    private static final String TAG = "StatisticsImpl";

    /**
     * Cap on open offline duration entries. Starting a 21st distinct key evicts the key whose
     * start is oldest.
     */
    private static final int EVENT_MAX_SIZE = 20;

    //     监控通知信息处理
    private final List<StatisticsListener> mListeners = new ArrayList<StatisticsListener>();

    //     登录功能埋点
    private static final int CUSTOM_STATISTIC_LOGIN_FAIL = 66301;

    // 耗时事件。key为事件名称
    private final Map<String, DurationEvent> mDurationEvents = new HashMap<String, DurationEvent>();

    /**
     * Keys of mDurationEvents in start order, oldest first. It is used only to pick the entry to
     * evict, and it is read and changed only under the mDurationEvents lock.
     */
    private final List<String> mEventsList = new ArrayList<String>();

    /**
     * Used only to read the package name in the missing-UT-package checks.
     */
    private Context mContext;

    /**
     * Event id passed to DoraemonUT.commitPerfEvent by both commitWarnEvent overloads.
     */
    private static final int WARN_EVENT_ID = 66306;

    /**
     * Joins module and event into one map key; for example, module "feed" and event "load" give
     * the key "feed:load".
     */
    private static final String KEY_SEPARATOR = ":";

    /**
     * DoraemonUT receives the context here, during construction, before initTBS or any other
     * method can run on this instance.
     */
    public StatisticsImpl(Context context) {
        DoraemonUT.setContext(context);
        this.mContext = context;
    }

    @Override
    public void initTBS(Application app, String ttid, int debugMode, String appKey, String secret) {
        DoraemonUT.init(app, ttid, debugMode, appKey, secret);
    }

    @Override
    public void uninitTBS() {
        DoraemonUT.uninit();
    }

    @Override
    public void setUid(String uid) {
        DoraemonUT.setCurrentUserId(uid);
    }

    @Override
    public String getUid() {
        return DoraemonUT.getCurrentUserId();
    }

    /**
     * Begins tracking under a single name. Starting a name that is already tracked replaces its
     * DurationEvent, which discards any sub-events recorded on the old one.
     */
    @Override
    public void startOffLineDurationStatistics(String event) {
        if (TextUtils.isEmpty(event)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        // Offline duration tracking runs only in debug and gray modes; in any other mode the call
        // does nothing.
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        DurationEvent statEvent = new DurationEvent(event);
        synchronized (mDurationEvents) {
            mDurationEvents.put(event, statEvent);
            // Removing before adding keeps each key in the list once and moves a restarted key to
            // the tail, so it is not the next one evicted.
            mEventsList.remove(event);
            mEventsList.add(event);
            // With 20 keys tracked, a 21st distinct start makes the size 21, so the head key (the
            // oldest start) is dropped from both the list and the map without being reported.
            if (mEventsList.size() > EVENT_MAX_SIZE) {
                String tmpEvent = mEventsList.remove(0);
                mDurationEvents.remove(tmpEvent);
            }
        }
    }

    /**
     * Ends an event under a single name; ending an unknown or already evicted name does nothing.
     */
    @Override
    public void endOffLineDurationStatistics(String event) {
        if (TextUtils.isEmpty(event)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        synchronized (mDurationEvents) {
            DurationEvent statEvent = mDurationEvents.get(event);
            if (statEvent != null) {
                statEvent.endEvent();
                // Reports only when the DurationEvent has mIsFinished set and mUnFinishedCount at
                // 0. Otherwise the entry stays, so a later endSubEvent can complete it and trigger
                // the report.
                if (statEvent.mIsFinished && statEvent.mUnFinishedCount == 0) {
                    // Listeners run while both locks are held, so other threads calling the
                    // offline methods wait until every callback returns. A callback must not add
                    // or remove listeners, because the list is being iterated.
                    synchronized (mListeners) {
                        for (StatisticsListener l:mListeners) {
                            l.onDurationEvent(statEvent);
                        }
                    }
                    // Dropping the key from both structures after notifying means a second end
                    // call for it finds nothing and reports nothing.
                    mDurationEvents.remove(event);
                    mEventsList.remove(event);
                }
            }
        }
    }

    /**
     * A sub-event attaches only to an entry already started under the same name; without a
     * matching start the call is ignored.
     */
    @Override
    public void startOffLineSubDurationStatistics(String event, String subEvent) {
        if (TextUtils.isEmpty(event) || TextUtils.isEmpty(subEvent)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        synchronized (mDurationEvents) {
            DurationEvent statEvent = mDurationEvents.get(event);
            if (statEvent != null) {
                statEvent.startSubEvent(subEvent);
            }
        }
    }

    @Override
    public void endOffLineSubDurationStatistics(String event, String subEvent) {
        if (TextUtils.isEmpty(event) || TextUtils.isEmpty(subEvent)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        synchronized (mDurationEvents) {
            DurationEvent statEvent = mDurationEvents.get(event);
            if (statEvent != null) {
                // endSubEvent can be the call that completes the event, when
                // endOffLineDurationStatistics ran earlier while sub-events were still open, so
                // the same completion check follows.
                statEvent.endSubEvent(subEvent);
                if (statEvent.mIsFinished && statEvent.mUnFinishedCount == 0) {
                    synchronized (mListeners) {
                        for (StatisticsListener l:mListeners) {
                            l.onDurationEvent(statEvent);
                        }
                    }
                    mDurationEvents.remove(event);
                    mEventsList.remove(event);
                }
            }
        }
    }

    /**
     * Same as the single-name start, but keyed by module + KEY_SEPARATOR + event, so the matching
     * end and sub-event calls must pass the same module and event.
     */
    @Override
    public void startOffLineDurationStatistics(String module, String event) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(event)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        DurationEvent statEvent = new DurationEvent(module, event);
        // Keys are plain strings, so the single-name overloads with event "a:b" address the same
        // entry as module "a" with event "b".
        String key = module + KEY_SEPARATOR + event;
        synchronized (mDurationEvents) {
            mDurationEvents.put(key, statEvent);
            mEventsList.remove(key);
            mEventsList.add(key);
            if (mEventsList.size() > EVENT_MAX_SIZE) {
                String tmpEvent = mEventsList.remove(0);
                mDurationEvents.remove(tmpEvent);
            }
        }
    }

    /**
     * Two-name end; it builds the same joined key as the two-name start and applies the same
     * completion rule.
     */
    @Override
    public void endOffLineDurationStatistics(String module, String event) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(event)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        String key = module + KEY_SEPARATOR + event;
        synchronized (mDurationEvents) {
            DurationEvent statEvent = mDurationEvents.get(key);
            if (statEvent != null) {
                statEvent.endEvent();
                if (statEvent.mIsFinished && statEvent.mUnFinishedCount == 0) {
                    synchronized (mListeners) {
                        for (StatisticsListener l:mListeners) {
                            l.onDurationEvent(statEvent);
                        }
                    }
                    mDurationEvents.remove(key);
                    mEventsList.remove(key);
                }
            }
        }
    }

    /**
     * Adds a sub-event to the entry under the joined module and event key, if one is open.
     */
    @Override
    public void startOffLineSubDurationStatistics(String module, String event,
                                                  String subEvent) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(event)
            || TextUtils.isEmpty(subEvent)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        String key = module + KEY_SEPARATOR + event;
        synchronized (mDurationEvents) {
            DurationEvent statEvent = mDurationEvents.get(key);
            if (statEvent != null) {
                statEvent.startSubEvent(subEvent);
            }
        }
    }

    /**
     * Ends a sub-event under the joined key and reports the entry if this completes it.
     */
    @Override
    public void endOffLineSubDurationStatistics(String module, String event,
                                                String subEvent) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(event)
            || TextUtils.isEmpty(subEvent)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        String key = module + KEY_SEPARATOR + event;
        synchronized (mDurationEvents) {
            DurationEvent statEvent = mDurationEvents.get(key);
            if (statEvent != null) {
                statEvent.endSubEvent(subEvent);
                if (statEvent.mIsFinished && statEvent.mUnFinishedCount == 0) {
                    synchronized (mListeners) {
                        for (StatisticsListener l:mListeners) {
                            l.onDurationEvent(statEvent);
                        }
                    }
                    mDurationEvents.remove(key);
                    mEventsList.remove(key);
                }
            }
        }
    }

    /**
     * Each array element is used as a map key as it stands, so a two-name entry must be given as
     * its joined "module:event" string. Unknown keys are skipped, and the remaining keys still get
     * the sub-event.
     */
    @Override
    public void startOffLineSubDurationStatistics(String[] moduleEvents, String subEvent) {
        if (moduleEvents == null || moduleEvents.length == 0 ||
                TextUtils.isEmpty(subEvent)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        synchronized (mDurationEvents) {
            // One lock hold covers the whole array, so all listed entries receive the sub-event
            // without other offline calls in between.
            for (String s : moduleEvents) {
                DurationEvent statEvent = mDurationEvents.get(s);
                if (statEvent != null) {
                    statEvent.startSubEvent(subEvent);
                }
            }
        }
    }

    /**
     * Each matching entry is checked for completion on its own, so one call can report and remove
     * several entries.
     */
    @Override
    public void endOffLineSubDurationStatistics(String[] moduleEvents, String subEvent) {
        if (moduleEvents == null || moduleEvents.length == 0 ||
                TextUtils.isEmpty(subEvent)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        synchronized (mDurationEvents) {
            for (String s : moduleEvents) {
                DurationEvent statEvent = mDurationEvents.get(s);
                if (statEvent != null) {
                    statEvent.endSubEvent(subEvent);
                    if (statEvent.mIsFinished && statEvent.mUnFinishedCount == 0) {
                        synchronized (mListeners) {
                            for (StatisticsListener l : mListeners) {
                                l.onDurationEvent(statEvent);
                            }
                        }
                        mDurationEvents.remove(s);
                        mEventsList.remove(s);
                    }
                }
            }
        }
    }

    /**
     * Discards the entry without reporting it. There is no running-mode check, so this works in
     * every mode.
     */
    @Override
    public void removeOffLineDurationStatistics(String event) {
        if (TextUtils.isEmpty(event)) {
            return;
        }

        synchronized (mDurationEvents) {
            mDurationEvents.remove(event);
        }
    }

    /**
     * Builds a one-off DurationEvent carrying the given millis and only prints it. The event is
     * not stored in the map, and no listener is notified.
     */
    @Override
    public void reportOffLineDurationStatistics(String event, long millis) {
        if (TextUtils.isEmpty(event)) {
            return;
        }

        int mode = Doraemon.getRunningMode();
        if (mode != Doraemon.MODE_DEBUG && mode != Doraemon.MODE_GRAY) {
            return;
        }

        DurationEvent statEvent = new DurationEvent(event);
        statEvent.mValue = millis;
        statEvent.printLog();
    }

    /**
     * Unlike the offline methods, the AppMonitor-backed calls run in every mode except debug,
     * including gray. measureName is not checked and is passed to AppMonitor as it is.
     */
    @Override
    public void startDurationStatistics(String module, String monitorPoint, String measureName) {
        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        // When the UT package is missing, the app with this hard-coded package name gets a
        // RuntimeException; any other app only logs a warning and the call is dropped. The same
        // block recurs in every UT-backed method.
        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        // Paired with endDurationStatistics only through AppMonitor, using the same three names;
        // nothing is stored in this object.
        AppMonitor.Stat.begin(module, monitorPoint, measureName);
    }

    @Override
    public void endDurationStatistics(String module, String monitorPoint, String measureName) {
        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        AppMonitor.Stat.end(module, monitorPoint, measureName);
    }

    /**
     * value is passed unchanged, so zero and negative values are not filtered.
     */
    @Override
    public void commitCountEvent(String module, String monitorPoint, double value) {
        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        AppMonitor.Counter.commit(module, monitorPoint, value);
    }

    /**
     * Same checks as the three-argument form, with measureName passed through unchecked.
     */
    @Override
    public void commitCountEvent(String module, String monitorPoint, String measureName, double value) {
        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        AppMonitor.Counter.commit(module, monitorPoint, measureName, value);
    }

    /**
     * Records a success for module and monitorPoint; both must be non-empty, or the call is
     * ignored.
     */
    @Override
    public void commitRateSuccess(String module, String monitorPoint) {
        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        AppMonitor.Alarm.commitSuccess(module, monitorPoint);
    }

    /**
     * errorCode and errorMsg are not checked and reach AppMonitor even if null or empty.
     */
    @Override
    public void commitRateFail(String module, String monitorPoint, String errorCode, String errorMsg) {
        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        AppMonitor.Alarm.commitFail(module, monitorPoint, errorCode, errorMsg);
    }

    /**
     * Success form carrying an extra arg, which is passed through unchecked.
     */
    @Override
    public void commitRateSuccess(String module, String monitorPoint, String arg) {
        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        AppMonitor.Alarm.commitSuccess(module, monitorPoint, arg);
    }

    /**
     * Failure form carrying arg, errorCode and errorMsg; only module and monitorPoint are
     * required.
     */
    @Override
    public void commitRateFail(String module, String monitorPoint, String arg, String errorCode, String errorMsg) {
        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        AppMonitor.Alarm.commitFail(module, monitorPoint, arg, errorCode, errorMsg);
    }

    /**
     * Here the UT check comes before the empty-name and debug-mode checks. With the UT package
     * missing, the hard-coded app throws even for blank names or in debug mode; the same order
     * holds in both register overloads and in registerStatEvent.
     */
    @Override
    public void registerMeasure(String module, String monitorPoint, String measure) {
        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        // Wraps the single measure name in a one-entry MeasureSet for AppMonitor.register.
        MeasureSet measureSet = MeasureSet.create();
        Measure m =  new Measure(measure);
        measureSet.addMeasure(m);

        AppMonitor.register(module, monitorPoint, measureSet);
    }

    @Override
    public void register(String module, String monitorPoint, MeasureSet measureSet) {
        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        // Blank names and debug mode are combined into one early return.
        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)
            || Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        AppMonitor.register(module, monitorPoint, measureSet);
    }

    @Override
    public void register(String module, String monitorPoint, DimensionSet dimensionSet, MeasureSet measureSet) {
        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)
            || Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        // This call passes the measure set before the dimension set, the reverse of this method's
        // parameter order.
        AppMonitor.register(module, monitorPoint, measureSet, dimensionSet);
    }

    /**
     * Turns plain string sets into AppMonitor dimension and measure sets, then registers them.
     */
    @Override
    public void registerStatEvent(String module, String monitorPoint, Set<String> dimensionSet, Set<String> measureSet) {
        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)
            || Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        // A null or empty set yields null rather than an empty DimensionSet, and that null is
        // forwarded to register.
        DimensionSet ds = null;
        if (dimensionSet != null && dimensionSet.size() > 0) {
            ds = DimensionSet.create();
            for (String dim : dimensionSet) {
                ds.addDimension(dim);
            }
        }

        MeasureSet ms = null;
        if (measureSet != null && measureSet.size() > 0) {
            ms = MeasureSet.create();
            for (String measure : measureSet) {
                ms.addMeasure(measure);
            }
        }

        // Goes through register, which repeats the UT and mode checks before reaching AppMonitor.
        register(module, monitorPoint, ds, ms);
    }

    /**
     * Commits prebuilt dimension and measure value sets; neither set is checked for null.
     */
    @Override
    public void commit(String module, String monitorPoint, DimensionValueSet dimensionValues, MeasureValueSet measureValues) {
        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        AppMonitor.Stat.commit(module, monitorPoint, dimensionValues, measureValues);
    }

    /**
     * Map form of commit. Each dimension entry becomes a DimensionValueSet value and each measure
     * entry a MeasureValueSet value; for example, {"net":"wifi"} and {"cost":120.0} commit one
     * dimension and one measure.
     */
    @Override
    public void commitStatEvent(String module, String monitorPoint, Map<String,String> dimensionValues, Map<String,Double> measureValues) {
        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        // A null or empty map becomes a null set and is passed directly to AppMonitor.Stat.commit.
        DimensionValueSet ds = null;
        if (dimensionValues != null && dimensionValues.size() > 0) {
            ds = DimensionValueSet.create();
            for (Map.Entry<String, String> entry : dimensionValues.entrySet()) {
                ds.setValue(entry.getKey(), entry.getValue());
            }
        }

        MeasureValueSet ms = null;
        if (measureValues != null && measureValues.size() > 0) {
            ms = MeasureValueSet.create();
            for (Map.Entry<String, Double> entry : measureValues.entrySet()) {
                // Each Double is unboxed here, so every value in measureValues must be non-null.
                ms.setValue(entry.getKey(), entry.getValue().doubleValue());
            }
        }

        AppMonitor.Stat.commit(module, monitorPoint, ds, ms);
    }

    /**
     * Commits one value with a dimension set, which is passed through unchecked.
     */
    @Override
    public void commit(String module, String monitorPoint, DimensionValueSet dimensionValues, double value) {
        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        AppMonitor.Stat.commit(module, monitorPoint, dimensionValues, value);
    }

    /**
     * Commits a single value with no dimensions.
     */
    @Override
    public void commit(String module, String monitorPoint, double value) {
        if (TextUtils.isEmpty(module)
            || TextUtils.isEmpty(monitorPoint)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        AppMonitor.Stat.commit(module, monitorPoint, value);
    }

    /**
     * Passes page, WARN_EVENT_ID, arg1, arg2 and warnCode in that order. Only page and arg1 must
     * be non-empty; arg2 may be empty.
     */
    @Override
    public void commitWarnEvent(String page, String arg1, String arg2, double warnCode) {
        if (TextUtils.isEmpty(page)
            || TextUtils.isEmpty(arg1)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        DoraemonUT.commitPerfEvent(page, WARN_EVENT_ID, arg1, arg2, warnCode);
    }

    /**
     * Same as the four-argument form, with args appended; args is not checked.
     */
    @Override
    public void commitWarnEvent(String page, String arg1, String arg2, double warnCode, String[] args) {
        if (TextUtils.isEmpty(page)
            || TextUtils.isEmpty(arg1)) {
            return;
        }

        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            return;
        }

        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }

        DoraemonUT.commitPerfEvent(page, WARN_EVENT_ID, arg1, arg2, warnCode, args);
    }

    /**
     * No running-mode, name or UT-package check applies here. The code is logged at debug level
     * and forwarded to BizLogger each time.
     */
    @Override
    public void commitFaultEvent(int faultCode) {
        DoraemonLog.d("FaultEvent", "fault event errorCode ====>" + faultCode);
        BizLogger.logErrCode(faultCode);
    }

    /**
     * Dispatches on caseType to a DoraemonUT call. No running-mode or UT-package check is made,
     * and unmatched values, including CASE_TYPE_ACTIVITY, do nothing.
     */
    @Override
    public void recordStatistics(int caseType, String event, final String... args) {
        switch (caseType) {
            case StatisticsImpl.CASE_TYPE_FRAGMENT:
                // Only the first element of args is passed on; further elements are ignored.
                if (args != null && args.length > 0) {
                    DoraemonUT.enterPage(event, args[0]);
                } else {
                    DoraemonUT.enterPage(event);
                }
                break;
            // This case calls leavePage, with args[0] when present.
            case StatisticsImpl.CASE_TYPE_CUSTOM:
                if (args != null && args.length > 0) {
                    DoraemonUT.leavePage(event, args[0]);
                } else {
                    DoraemonUT.leavePage(event);
                }
                break;
            case 513:
                // The whole args array is passed through.
                DoraemonUT.ctrlClicked(event, args);
                break;
            case 514:
                // index defaults to 0 when args is empty. For example, args {"3"} gives index 3,
                // while a non-numeric first element makes Integer.parseInt throw
                // NumberFormatException out of this method.
                int index = 0;
                if (args.length > 0) {
                    index = Integer.parseInt(args[0]);
                }
                DoraemonUT.itemClicked(event, index);
                break;
            case 769:
                // The account update happens for any event, even an empty one, but listeners
                // receive onUserChanged only when the event is non-empty.
                DoraemonUT.updateUserAccount(event);
                if (!TextUtils.isEmpty(event)) {
                    synchronized (mListeners) {
                        if (mListeners.size() > 0) {
                            for (StatisticsListener l : mListeners) {
                                l.onUserChanged(event);
                            }
                        }
                    }
                }
                break;
            case 770:
                DoraemonUT.userRegister(event);
                break;
            case 771:
                // The first argument, or null when args is empty, is sent with event under
                // CUSTOM_STATISTIC_LOGIN_FAIL.
                if (args.length > 0) {
                    DoraemonUT.commitEvent(CUSTOM_STATISTIC_LOGIN_FAIL, event, args[0]);
                } else {
                    // The cast makes the null argument resolve to the String-parameter overload of
                    // commitEvent.
                    DoraemonUT.commitEvent(CUSTOM_STATISTIC_LOGIN_FAIL, event, (String) null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks only the UT package, so an upload is forced in every running mode, debug included.
     */
    @Override
    public void uploadStatistics() {
        if (!DoraemonUT.sHasUTPkg) {
            if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            } else {
                DoraemonLog.w(TAG, "please add UT module");
                return;
            }
        }
        DoraemonUT.forceUpload();
    }

    /**
     * Each call returns a new object with its own Transaction, so a start and its end must go
     * through the same returned object.
     */
    @Override
    public Statistics.AtomStatistics getAtomStatistics() {
        return new Statistics.AtomStatistics() {
            // Null until a start succeeds. A second start replaces the transaction, so only the
            // latest one can be ended.
            Transaction transaction;

            @Override
            public void startDurationStatistics(String moduleName, String monitorPoint, String measureName) {
                if (TextUtils.isEmpty(moduleName)
                    || TextUtils.isEmpty(monitorPoint)) {
                    return;
                }

                if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                    return;
                }

                if (!DoraemonUT.sHasUTPkg) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    } else {
                        DoraemonLog.w(TAG, "please add UT module");
                        return;
                    }
                }

                // The transaction is bound to moduleName and monitorPoint. The moduleName and
                // monitorPoint given to end are checked but not used to pick the transaction; only
                // end's measureName is passed to it.
                transaction = AppMonitor.Stat.createTransaction(moduleName,monitorPoint);
                transaction.begin(measureName);
            }

            @Override
            public void endDurationStatistics(String moduleName, String monitorPoint, String measureName) {
                if (TextUtils.isEmpty(moduleName)
                    || TextUtils.isEmpty(monitorPoint)) {
                    return;
                }

                if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                    return;
                }

                if (!DoraemonUT.sHasUTPkg) {
                    if ("com.alibaba.android.rimet".equals(mContext.getPackageName())) {
                        throw new RuntimeException("please add UT module !");
                    } else {
                        DoraemonLog.w(TAG, "please add UT module");
                        return;
                    }
                }

                // An end without a successful start does nothing. The transaction is kept after
                // end, so a repeated end calls end on it again.
                if (transaction != null) {
                    transaction.end(measureName);
                }
            }
        };
    }

    /**
     * Duplicates are allowed: a listener added twice is notified twice, and one unregister call
     * removes only one copy.
     */
    @Override
    public void registerStatisticsListener(StatisticsListener l) {
        synchronized (mListeners) {
            mListeners.add(l);
        }
    }

    /**
     * Removes the first matching listener; removing a listener that is not registered changes
     * nothing.
     */
    @Override
    public void unregisterStatisticsListener(StatisticsListener l) {
        synchronized (mListeners) {
            mListeners.remove(l);
        }
    }
}
