/*
 * Drives a PullToRefreshListView with synthetic drags and counts listener calls in calls: index 0
 * for pull down, index 1 for pull up. build attaches a fresh view to a set-up activity with
 * pull-up loading on. drag sends a down, 20 evenly spaced moves and an up at a fixed x. The tests
 * show a long pull down refreshes once until onPullDownRefreshComplete, a short one does nothing,
 * an upward drag loads, and disabling pull refresh ignores pull down.
 */
package com.bravirel.assembly.refresh;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    /**
     * An instance field, so each test starts with both counts at zero.
     */
    private final int[] calls = new int[2];

    private PullToRefreshListView build() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView view = new PullToRefreshListView(activity);
        activity.setContentView(view);
        view.setPullLoadEnabled(true);
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) { calls[0]++; }
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) { calls[1]++; }
        });
        return view;
    }

    public static void drag(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 20; i++) {
            // From 100 to 900 each step adds 40, so y runs 140, 180 … 900 and the last move equals
            // the up position.
            float y = from + (to - from) * i / 20;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 21, MotionEvent.ACTION_UP, 100, to, 0));
    }

    @Test
    public void longPullDownCallsRefreshOnceUntilComplete() {
        PullToRefreshListView view = build();
        drag(view, 100, 900);
        assertEquals(1, calls[0]);
        // A second long pull while the refresh is still open must not call the listener again.
        drag(view, 100, 900);
        assertEquals(1, calls[0]);
        view.onPullDownRefreshComplete();
        drag(view, 100, 900);
        assertEquals(2, calls[0]);
        assertEquals(0, calls[1]);
    }

    @Test
    public void shortPullDoesNothingAndPullUpLoads() {
        PullToRefreshListView view = build();
        // A 30-pixel pull is expected to stay under the trigger distance.
        drag(view, 100, 130);
        assertEquals(0, calls[0]);
        // An upward drag from 900 to 100 should reach the pull-up callback.
        drag(view, 900, 100);
        assertEquals(1, calls[1]);
    }

    @Test
    public void disabledPullRefreshIgnoresPullDown() {
        PullToRefreshListView view = build();
        view.setPullRefreshEnabled(false);
        drag(view, 100, 900);
        assertEquals(0, calls[0]);
    }
}
