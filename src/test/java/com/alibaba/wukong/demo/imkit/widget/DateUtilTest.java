/*
 * Checks the chat time labels of DateUtil at three ages (a second ago, three days ago and a fixed
 * past time), plus the full date and time from getDate.
 */
package com.alibaba.wukong.demo.imkit.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    @Test
    public void olderTimesDropTheHourAndTheYearOnlyWithinThisYear() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // With the last argument true, a second-old time reads as just now; with false, it shows
        // an AM or PM marker and the clock time.
        assertEquals("刚刚", DateUtil.formatRimetShowTime(context, now - 1000, true));
        assertTrue(DateUtil.formatRimetShowTime(context, now - 1000, false).matches("(上午|下午) \\d{1,2}:\\d\\d"));
        Calendar old = Calendar.getInstance();
        old.setTimeInMillis(now - 3 * 86400000L);
        // Three days back can fall in the previous year early in January, and then the label keeps
        // the year, so the expected pattern follows the year comparison.
        boolean sameYear = old.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        assertTrue(DateUtil.formatRimetShowTime(context, old.getTimeInMillis(), false)
                .matches(sameYear ? "\\d\\d-\\d\\d" : "\\d{4}-\\d\\d-\\d\\d"));
        old.set(2015, Calendar.MAY, 12, 15, 20);
        assertEquals("2015-05-12", DateUtil.formatRimetShowTime(context, old.getTimeInMillis(), false));
        assertEquals("2015-05-12 15:20", DateUtil.getDate(old.getTimeInMillis()));
    }
}
