/*
 * Lays out a MyLetterListView at 40×270 and moves one touch down its length, collecting every
 * entry the listener reports. The expected string shows a report only when the touched entry
 * changes.
 */
package com.bravirel.assembly.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyLetterListViewTest {

    @Test
    public void touchReportsEachNewLetterOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyLetterListView view = new MyLetterListView(activity);
        // The expected result fits 27 equal rows of 10 px each. y=5 is row 0, y=8 is still row 0
        // so nothing new is reported, y=25 is row 2, and y=265 is row 26.
        view.layout(0, 0, 40, 270);
        final StringBuilder letters = new StringBuilder();
        view.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
            public void onTouchingLetterChanged(String s) { letters.append(s).append(';'); }
        });
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, 20, 8, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_MOVE, 20, 25, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 3, MotionEvent.ACTION_MOVE, 20, 265, 0));
        // The up at the same spot reports nothing more.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 4, MotionEvent.ACTION_UP, 20, 265, 0));
        assertEquals("历史;B;Z;", letters.toString());
    }
}
