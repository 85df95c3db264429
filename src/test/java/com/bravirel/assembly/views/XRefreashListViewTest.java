/*
 * Pulls an XRefreashListView that holds two rows by feeding touch events straight to onTouchEvent.
 * The test counts onRefresh calls: a short pull does nothing, a long pull refreshes once, a repeat
 * long pull while refreshing adds nothing, and after stopRefresh a long pull refreshes again. pull
 * sends a down at y=100, ten evenly spaced moves and an up at 100+dy.
 */
package com.bravirel.assembly.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XRefreashListViewTest {

    private static void pull(XRefreashListView view, float dy) {
        long t = SystemClock.uptimeMillis();
        // Calling onTouchEvent directly skips dispatch and interception, so the list's own gesture
        // handling is all that runs.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (int i = 1; i <= 10; i++) {
            // For dy=800 the moves go 180, 260 … 900.
            view.onTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 50, 100 + dy * i / 10, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 50, 100 + dy, 0));
    }

    @Test
    public void pullDownRefreshesOnceUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XRefreashListView view = new XRefreashListView(activity);
        // The adapter is set before the view becomes the content, so the list has rows when it is
        // laid out.
        view.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[]{"a", "b"}));
        activity.setContentView(view);
        final int[] refreshes = new int[1];
        view.setXListViewListener(new XRefreashListView.IXListViewListener() {
            public void onRefresh() { refreshes[0]++; }
            public void onLoadMore() { }
        });
        // A 40-pixel pull is expected to fall short of the refresh trigger.
        pull(view, 40);
        assertEquals(0, refreshes[0]);
        pull(view, 800);
        assertEquals(1, refreshes[0]);
        pull(view, 800);
        assertEquals(1, refreshes[0]);
        // Ending the refresh lets the next long pull fire onRefresh again.
        view.stopRefresh();
        pull(view, 800);
        assertEquals(2, refreshes[0]);
    }
}
