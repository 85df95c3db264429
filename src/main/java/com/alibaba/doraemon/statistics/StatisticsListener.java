/*
 * Receives finished DurationEvent objects and user id changes once registered through
 * Statistics.registerStatisticsListener.
 */
package com.alibaba.doraemon.statistics;

import com.alibaba.doraemon.impl.statistics.aggregate.DurationEvent;

public interface StatisticsListener {

    /**
     * 离线耗时事件（含全部子事件）结束
     */
    void onDurationEvent(DurationEvent event);

    void onUserChanged(String uid);
}
