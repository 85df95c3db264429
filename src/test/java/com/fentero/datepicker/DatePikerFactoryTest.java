/*
 * Robolectric tests of the date picker popup that DatePikerFactory builds. Wheels are set by
 * index, a synthetic touch drag makes the picker react, and the listener copies year, month and
 * day into picked. days() assumes the year wheel starts at 1950 and the month wheel at January,
 * and it returns the day wheel's item count after the month wheel is released. The tests cover day
 * counts per month and leap year, clamping of the day, cyclic scrolling, and closing on OK.
 */
package com.fentero.datepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fentero.datepicker.wheelview.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatePikerFactoryTest {

    /**
     * Holds the last reported year, month and day; hour and minute are ignored.
     */
    private final int[] picked = new int[3];

    private final DatePikerFactory.onDatePickListener listener = new DatePikerFactory.onDatePickListener() {
        public void onPikers(int year, int month, int day, int hour, int min) {
            picked[0] = year;
            picked[1] = month;
            picked[2] = day;
        }
    };

    /** A touch that moves the wheel by dy pixels and lets go. */
    static void drag(View wheel, float dy) {
        // Down, move and up share one downTime and advance eventTime by 1 ms each. x stays at 10
        // and y starts at 200, so a dy of 0 is a tap that still ends with ACTION_UP. The method is
        // static and package-private so PersonPikerFactoryTest can reuse it.
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, 10, 200 + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_UP, 10, 200 + dy, 0));
    }

    private int days(DatePikerFactory factory, int year, int month) {
        WheelView yearWheel = (WheelView) factory.mViewDatePiker.findViewById(R.id.year);
        WheelView monthWheel = (WheelView) factory.mViewDatePiker.findViewById(R.id.month);
        // Indexes are offsets from 1950 and from January; for example, 2024 maps to 74 and
        // February to 1.
        yearWheel.setCurrentItem(year - 1950);
        monthWheel.setCurrentItem(month - 1);
        // The zero-length drag releases the month wheel. That release is when the test expects the
        // day wheel to be rebuilt and the listener to be called.
        drag(monthWheel, 0);
        return ((WheelView) factory.mViewDatePiker.findViewById(R.id.day)).getViewAdapter().getItemsCount();
    }

    @Test
    public void dayWheelFollowsMonthAndLeapFebruary() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DatePikerFactory factory = new DatePikerFactory(activity);
        factory.showPhotoPiker(activity, listener);
        assertEquals(29, days(factory, 2024, 2));
        assertEquals(28, days(factory, 2023, 2));
        assertEquals(30, days(factory, 2023, 4));
        assertEquals(31, days(factory, 2023, 12));
        // The callback reports the month 1-based: the last days() call set index 11 and the
        // reported month is 12.
        assertEquals(2023, picked[0]);
        assertEquals(12, picked[1]);
        // the 31st becomes February's last day rather than wrapping round to the 3rd
        ((WheelView) factory.mViewDatePiker.findViewById(R.id.day)).setCurrentItem(30);
        days(factory, 2023, 2);
        // Index 30 is the 31st, so switching to February 2023 must report day 28.
        assertEquals(28, picked[2]);
    }

    @Test
    public void dragOnDayWheelReportsTheDateAndOkCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DatePikerFactory factory = new DatePikerFactory(activity);
        factory.showPhotoPiker(activity, listener);
        days(factory, 2000, 3);
        WheelView dayWheel = (WheelView) factory.mViewDatePiker.findViewById(R.id.day);
        dayWheel.setCurrentItem(30);
        // one row and a bit upwards: the cyclic wheel goes from the 31st to the 1st
        float row = 36 * activity.getResources().getDisplayMetrics().density;
        // Rows are taken as 36 dp, scaled by the screen density. Moving up by 1.2 rows advances
        // one item, from index 30 to index 0 on the 31-day March.
        drag(dayWheel, -row * 1.2f);
        assertEquals(1, picked[2]);
        factory.mViewDatePiker.findViewById(R.id.ok).performClick();
        // OK dismisses the popup, and the values already reported stay in picked.
        assertFalse(factory.mPopDataPiker.isShowing());
        assertEquals(2000, picked[0]);
        assertEquals(3, picked[1]);
    }
}
