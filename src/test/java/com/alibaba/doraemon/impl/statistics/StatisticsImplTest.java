/*
 * Checks that offline duration statistics reach registered listeners only when the application is
 * debuggable. init sets or clears FLAG_DEBUGGABLE before initialising, then registers a listener
 * that records each duration event as "module:event [sub-events]" and each user change as "user
 * uid". The tests cover delivery waiting on open sub-events, eviction once more than 20 events are
 * pending, and silence in release mode.
 */
package com.alibaba.doraemon.impl.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.statistics.aggregate.DurationEvent;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.statistics.StatisticsListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsImplTest {

    private final List<String> mHeard = new ArrayList<String>();
    private Statistics mStatistics;

    /**
     * The flag is changed on the application info before init, so each test chooses debug or
     * release behaviour.
     */
    private void init(boolean debuggable) {
        Application app = RuntimeEnvironment.getApplication();
        if (debuggable) {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        } else {
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
        Doraemon.init(app);
        mStatistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        mStatistics.registerStatisticsListener(mListener);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this test's listener from hearing events raised by later tests.
        mStatistics.unregisterStatisticsListener(mListener);
    }

    private final StatisticsListener mListener = new StatisticsListener() {
        public void onDurationEvent(DurationEvent event) {
            mHeard.add(event.mModule + ":" + event.mEvent + " " + event.mSubEvents.keySet());
        }

        public void onUserChanged(String uid) {
            mHeard.add("user " + uid);
        }
    };

    @Test
    public void durationEventReachesListenersOnceItsSubEventsEnded() {
        init(true);
        mStatistics.startOffLineDurationStatistics("feed", "load");
        mStatistics.startOffLineSubDurationStatistics("feed", "load", "db");
        // The parent has ended, but its "db" sub-event is still open, so nothing may be delivered
        // yet.
        mStatistics.endOffLineDurationStatistics("feed", "load");
        assertTrue(mHeard.isEmpty());

        mStatistics.endOffLineSubDurationStatistics("feed", "load", "db");
        // Closing the last sub-event delivers the duration event, and recording with uid "42" is
        // then expected to report a user change.
        mStatistics.recordStatistics(769, "42");
        assertEquals("[feed:load [db], user 42]", mHeard.toString());
    }

    @Test
    public void twentyFirstPendingEventEvictsTheOldest() {
        init(true);
        // Starts 21 events, e0 through e20; the 21st evicts e0, so ending e0 delivers nothing and
        // e20 arrives with a null module and no sub-events.
        for (int i = 0; i <= 20; i++) {
            mStatistics.startOffLineDurationStatistics("e" + i);
        }
        mStatistics.endOffLineDurationStatistics("e0");
        mStatistics.endOffLineDurationStatistics("e20");
        assertEquals("[null:e20 []]", mHeard.toString());
    }

    @Test
    public void releaseModeKeepsNoOfflineEvents() {
        init(false);
        mStatistics.startOffLineDurationStatistics("boot");
        mStatistics.endOffLineDurationStatistics("boot");
        assertTrue(mHeard.isEmpty());
    }
}
