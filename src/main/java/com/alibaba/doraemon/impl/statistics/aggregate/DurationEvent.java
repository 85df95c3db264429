/*
 * Times one event and its named sub-events in wall-clock milliseconds. The event's duration is
 * fixed by the first endEvent. Each sub-event is stored as -1 while open and replaced by its
 * elapsed time when it ends, and mUnFinishedCount counts the open ones.
 */
package com.alibaba.doraemon.impl.statistics.aggregate;

import com.alibaba.doraemon.DoraemonLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个耗时事件及其子事件。事件本身结束且没有未结束的子事件时才算完成
 */
public class DurationEvent {

    private static final String TAG = "DurationEvent";

    public String  mModule;
    public String  mEvent;
    public long    mStartTime;
    /** 事件耗时（毫秒） */
    public long    mValue;
    public boolean mIsFinished = false;
    public int     mUnFinishedCount = 0;
    /** 子事件名 -> 耗时（毫秒），未结束时为 -1 */
    public final Map<String, Long> mSubEvents = new LinkedHashMap<String, Long>();
    private final Map<String, Long> mSubStartTimes = new LinkedHashMap<String, Long>();

    public DurationEvent(String event) {
        this(null, event);
    }

    public DurationEvent(String module, String event) {
        mModule = module;
        mEvent = event;
        mStartTime = System.currentTimeMillis();
    }

    public void endEvent() {
        if (!mIsFinished) {
            mValue = System.currentTimeMillis() - mStartTime;
            mIsFinished = true;
        }
    }

    public void startSubEvent(String subEvent) {
        // Counts a new open sub-event when the name was never started or its last run had ended
        // (value >= 0). Restarting one that is still open only resets its start time; for example,
        // starting A twice leaves the count at 1.
        if (mSubStartTimes.put(subEvent, System.currentTimeMillis()) == null
                || mSubEvents.get(subEvent) >= 0) {
            mUnFinishedCount++;
        }
        mSubEvents.put(subEvent, -1L);
    }

    public void endSubEvent(String subEvent) {
        Long start = mSubStartTimes.get(subEvent);
        // Ignores names never started and sub-events already ended, so ending one twice lowers the
        // count only once.
        if (start != null && mSubEvents.get(subEvent) < 0) {
            mSubEvents.put(subEvent, System.currentTimeMillis() - start);
            mUnFinishedCount--;
        }
    }

    public void printLog() {
        DoraemonLog.d(TAG, (mModule == null ? "" : mModule + ":") + mEvent + " " + mValue + "ms " + mSubEvents);
    }
}
