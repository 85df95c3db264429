/*
 * Runs CityListActivity after StandIns.start() through search, the letter index, picking a brand
 * and the pick history. await idles the main looper until the brand list has the expected number
 * of rows after its header, and name reads a row's area name. The test jumps to a letter, filters
 * by pinyin initials, and picks a brand whose id and name come back in the result. A fresh
 * activity then shows that brand in the history list, hides the history while a query is typed,
 * shows it again once the input is cleared, and returns the same id when it is picked.
 */
package com.bravirel.publish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.bravirel.assembly.widget.MyLetterListView;
import com.bravirel.publish.model.City;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CityListActivityTest {

    /** Idles the main looper until the brand list (after its header row) has the given rows. */
    private static void await(ListView list, int rows) throws InterruptedException {
        // Up to 1000 rounds of 10 ms sleep plus 50 ms of looper time. idleFor also moves the
        // clock, so tasks posted with a short delay get to run.
        for (int i = 0; i < 1000 && list.getCount() - list.getHeaderViewsCount() != rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Asserted after the loop so a timeout reports the real count.
        assertEquals(rows, list.getCount() - list.getHeaderViewsCount());
    }

    private static String name(ListView list, int position) {
        // Positions count the header row, so position 1 is the first brand.
        return ((City) list.getItemAtPosition(position)).getArea_name();
    }

    @Test
    public void searchLetterJumpAndPickReturnTheBrand() throws Exception {
        StandIns.start();
        CityListActivity activity = Robolectric.buildActivity(CityListActivity.class,
                new Intent().putExtra("city_name", "北京")).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.page_display);
        await(list, 8);
        assertEquals("奥迪", name(list, 1));

        // the letter index moves the list to the first brand of that letter
        MyLetterListView letters = (MyLetterListView) activity.findViewById(R.id.page_myletterlistview);
        // 6.5/27 of the height is the middle of entry 6 among 27 equal entries.
        float y = letters.getHeight() * 6.5f / 27; // "F"
        long t = SystemClock.uptimeMillis();
        letters.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Runs whatever the touch posted before the selection is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, list.getSelectedItemPosition());
        assertEquals("丰田", name(list, 6));

        // pinyin initials filter the brands
        EditText input = (EditText) activity.findViewById(R.id.input_text);
        // Typing "b" should leave three brands.
        input.setText("b");
        await(list, 3);
        assertEquals("奔驰", name(list, 2));
        // Position 2 is the second match after the header; its id is expected to be 3.
        shadowOf(list).performItemClick(2);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("id", 0));
        assertEquals("奔驰", shadowOf(activity).getResultIntent().getStringExtra("name"));

        // the next time the brand is in the history list, hidden while searching
        activity = Robolectric.buildActivity(CityListActivity.class, new Intent()).setup().get();
        list = (ListView) activity.findViewById(R.id.page_display);
        ListView history = (ListView) activity.findViewById(R.id.mylistview);
        await(list, 8);
        input = (EditText) activity.findViewById(R.id.input_text);
        input.setText("ben");
        await(list, 2);
        // While the input is not empty the history list is empty.
        assertEquals(0, history.getAdapter().getCount());
        activity.findViewById(R.id.img_clear_input).performClick();
        await(list, 8);
        // Clearing the input brings back all eight brands and the one stored pick.
        assertEquals(1, history.getAdapter().getCount());
        shadowOf(history).performItemClick(0);
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("id", 0));
    }
}
