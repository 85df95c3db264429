/*
 * Checks that the city list adapter shows the section letter only on the first row of each letter
 * group. Three cities are given: two sorted under a and one under b. Each row is built fresh
 * through getView with no recycled view, and the visibility of its section view is recorded for
 * the checks at the end.
 */
package com.bravirel.publish.citylist.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravirel.publish.R;
import com.bravirel.publish.model.City;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GetCityListAdapterTest {

    /**
     * Builds a City with only a display name and a sort key set; its other fields keep their
     * defaults.
     */
    private static City city(String name, String sortNo) {
        City city = new City();
        city.setArea_name(name);
        city.setSortNo(sortNo);
        return city;
    }

    @Test
    public void onlyTheFirstRowOfALetterShowsTheLetter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GetCityListAdapter adapter = new GetCityListAdapter(activity);
        ArrayList<City> list = new ArrayList<City>();
        list.add(city("奥迪", "a"));
        list.add(city("阿尔法", "a"));
        list.add(city("宝马", "b"));
        adapter.setList(list);
        FrameLayout parent = new FrameLayout(activity);
        int[] visibility = new int[3];
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, parent);
            visibility[i] = row.findViewById(R.id.sectionTextView).getVisibility();
            // Row 2 starts the b group, so it must show the letter upper-cased as B next to its
            // own name.
            if (i == 2) {
                assertEquals("B", ((TextView) row.findViewById(R.id.sectionTextView)).getText().toString());
                assertEquals("宝马", ((TextView) row.findViewById(R.id.cityName)).getText().toString());
            }
        }
        assertEquals(View.VISIBLE, visibility[0]);
        // Row 1 shares the letter a with row 0, so its header must be GONE, not INVISIBLE, and
        // take no space.
        assertEquals(View.GONE, visibility[1]);
        assertEquals(View.VISIBLE, visibility[2]);
    }
}
