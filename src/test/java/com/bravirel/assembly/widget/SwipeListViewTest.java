/*
 * Swipes rows of a SwipeListView sideways and reads the row's scrollX to see whether its
 * right-hand view is open. Both tests measure and lay out the list at 480×800 so that rows exist
 * before any touch. swipe sends a down, ten evenly spaced moves and an up along one y. A
 * full-width left swipe opens the first row, a touch on another row closes it, and a swipe of a
 * third of the width snaps back to 0.
 */
package com.bravirel.assembly.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeListViewTest {

    private static void swipe(SwipeListView list, float y, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            // For a swipe from 400 to 400 − w, each step moves left by w/10.
            float x = fromX + (toX - fromX) * i / 10;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void leftSwipeOpensTheRowAndTouchingAnotherClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeListView list = new SwipeListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[]{"a", "b", "c"}));
        activity.setContentView(list);
        // Without this explicit measure and layout, getChildAt(0) would have no row or height to
        // aim at.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View first = list.getChildAt(0);
        float y = first.getHeight() / 2f;

        // Swiping left by exactly the right-view width should leave the row scrolled by that
        // width.
        swipe(list, y, 400, 400 - list.getRightViewWidth());
        assertEquals(list.getRightViewWidth(), first.getScrollX());

        // y at 1.5 row heights lands in the second row; a small 20-pixel move there is enough to
        // close the first row.
        swipe(list, first.getHeight() * 1.5f, 400, 380);
        assertEquals(0, first.getScrollX());
    }

    @Test
    public void shortSwipeSnapsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeListView list = new SwipeListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[]{"a"}));
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View first = list.getChildAt(0);
        // Moving only a third of the width is expected to return the row to 0.
        swipe(list, first.getHeight() / 2f, 400, 400 - list.getRightViewWidth() / 3f);
        assertEquals(0, first.getScrollX());
    }
}
