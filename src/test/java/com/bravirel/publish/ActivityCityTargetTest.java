/*
 * Opens ActivityCityTarget after StandIns.start() and checks its site lists, the result it returns
 * and the pick history it keeps. open waits until the list has the expected row count; row renders
 * one row as its visible section header plus the site name. In start mode, picking a site returns
 * its JSON, finishes the activity and stores a one-entry history. The next open shows that history
 * first, and picking the same site again keeps one entry. In destination mode with a cid, the list
 * follows that start, the cid comes back and only the target history is written.
 */
package com.bravirel.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravirel.assembly.util.ConfiguRation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ActivityCityTargetTest {

    private static ActivityCityTarget open(Intent intent, int rows) throws InterruptedException {
        StandIns.start();
        ActivityCityTarget activity = Robolectric.buildActivity(ActivityCityTarget.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_s);
        // Sleeps and idles the main looper for up to about five seconds so the asynchronously
        // loaded rows reach the adapter.
        for (int i = 0; i < 500 && list.getAdapter().getCount() < rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserted after the loop because the loop also ends on timeout.
        assertEquals(rows, list.getAdapter().getCount());
        return activity;
    }

    /** The row's section header ("" when hidden) and site name. */
    private static String row(ListView list, int position) {
        // A fresh view is inflated with a real parent so its layout params resolve; tit_ser's
        // visibility decides whether a header is prefixed.
        View view = list.getAdapter().getView(position, null, new FrameLayout(list.getContext()));
        String section = view.findViewById(R.id.tit_ser).getVisibility() == View.VISIBLE
                ? ((TextView) view.findViewById(R.id.sectionTextView)).getText() + "|" : "";
        return section + ((TextView) view.findViewById(R.id.cityName)).getText();
    }

    @Test
    public void pickedStartSiteIsReturnedAndListedFirstNextTime() throws Exception {
        ActivityCityTarget activity = open(new Intent().putExtra("type", ActivityCityTarget.TYPE_START_ADD), 3);
        ListView list = (ListView) activity.findViewById(R.id.list_s);
        assertEquals("全部|北京西站", row(list, 0));
        assertEquals("天津站", row(list, 2));

        // Position 1 is the second site in the full list, which is expected to carry siteId 2.
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject site = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("json"));
        assertEquals(2, site.getInt("siteId"));
        assertEquals("首都机场", site.getString("name"));
        assertTrue(activity.isFinishing());
        // The history is saved under pub_start_city_history in ConfiguRation when the pick
        // happens.
        assertEquals(1, new JSONArray(new ConfiguRation(activity).getShardString("pub_start_city_history", null)).length());

        // next time the history comes first, and picking it again keeps one entry
        activity = open(new Intent().putExtra("type", ActivityCityTarget.TYPE_START_ADD), 4);
        list = (ListView) activity.findViewById(R.id.list_s);
        assertEquals("历史记录|首都机场", row(list, 0));
        assertEquals("全部|北京西站", row(list, 1));
        // Position 2 is the same site (siteId 2) in the full list, so picking it must not add a
        // second history entry.
        shadowOf(list).performItemClick(2);
        assertEquals(2, new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("json")).getInt("siteId"));
        assertEquals(1, new JSONArray(new ConfiguRation(activity).getShardString("pub_start_city_history", null)).length());
    }

    @Test
    public void destinationsFollowTheChosenStartAndKeepTheirOwnHistory() throws Exception {
        Intent intent = new Intent().putExtra("type", ActivityCityTarget.TYPE_TARGET_ADD).putExtra("cid", "2");
        ActivityCityTarget activity = open(intent, 2);
        ListView list = (ListView) activity.findViewById(R.id.list_s);
        assertEquals("全部|天津站", row(list, 0));
        assertEquals("廊坊站", row(list, 1));
        shadowOf(list).performItemClick(1);
        assertEquals("2", shadowOf(activity).getResultIntent().getStringExtra("cid"));
        ConfiguRation config = new ConfiguRation(activity);
        // The picked destination, siteId 4, is at the head of the target history.
        assertEquals(4, new JSONArray(config.getShardString("pub_target_city_history", null)).getJSONObject(0).getInt("siteId"));
        // A destination pick leaves the start-site history unwritten.
        assertEquals(null, config.getShardString("pub_start_city_history", null));
    }
}
