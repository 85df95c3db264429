/*
 * Turns millisecond timestamps into display text. formatRimetShowTime picks a form by comparing
 * the time with local midnight of today and of yesterday, and getDate gives a fixed
 * date-and-minute form; both build their strings through format.
 */
package com.alibaba.wukong.demo.imkit.widget;

import android.content.Context;

import com.alibaba.wukong.demo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间显示工具：会话列表、消息列表、刷新时间的文字
 */
public class DateUtil {

    private static final long MINUTE = 60 * 1000L;

    /**
     * 按钉钉的方式显示时间：今天 "上午 9:05" / "下午 3:20"，昨天 "昨天 15:20"，
     * 今年 "05-12"，更早 "2015-05-12"。
     *
     * @param time        毫秒
     * @param showJustNow true 时一分钟内的时间显示 "刚刚"
     */
    public static String formatRimetShowTime(Context context, long time, boolean showJustNow) {
        long now = System.currentTimeMillis();
        // The now >= time check keeps future times out of this case; a time 30 s before now gives
        // the calendar_just_now string.
        if (showJustNow && now >= time && now - time < MINUTE) {
            return context.getString(R.string.calendar_just_now);
        }
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        if (!cal.before(today)) {
            int hour = cal.get(Calendar.HOUR);
            String half = context.getString(cal.get(Calendar.AM_PM) == Calendar.AM
                    ? R.string.calendar_morning : R.string.calendar_afternoon);
            // Calendar.HOUR runs from 0 to 11, so midnight and noon show as 12: 00:05 gives the
            // morning label plus " 12:05", and 15:20 gives the afternoon label plus " 3:20".
            return half + " " + (hour == 0 ? 12 : hour) + ":" + format("mm", time);
        }
        // The year is read before stepping back a day, so on 1 January the previous day still
        // shows as yesterday, while older December dates fail the year test and get the full date.
        int thisYear = today.get(Calendar.YEAR);
        today.add(Calendar.DAY_OF_MONTH, -1);
        if (!cal.before(today)) {
            return context.getString(R.string.calendar_yesterday) + " " + format("HH:mm", time);
        }
        if (cal.get(Calendar.YEAR) == thisYear) {
            return format("MM-dd", time);
        }
        return format("yyyy-MM-dd", time);
    }

    /**
     * 下拉刷新的 "最后更新时间"，如 "2015-05-12 15:20"
     */
    public static String getDate(long time) {
        return format("yyyy-MM-dd HH:mm", time);
    }

    private static String format(String pattern, long time) {
        // A new SimpleDateFormat is built per call in the default locale and time zone, so no
        // formatter instance is shared between callers.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
