/*
 * Builds a bottom popup of three numeric wheels for year, month and day and reports the picked
 * date to a listener. getDataPick inflates the layout, wires the adapters and one shared scroll
 * listener and sets the wheels to today; showPhotoPiker wraps that view in a focusable
 * PopupWindow. Wheel positions are indexes: the year index counts years since START_YEAR, and
 * month and day indexes are one less than their values. After each scroll on the year or month
 * wheel, initDay rebuilds the day adapter for that month's length.
 */
package com.fentero.datepicker;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.fentero.datepicker.wheelview.OnWheelScrollListener;
import com.fentero.datepicker.wheelview.WheelView;
import com.fentero.datepicker.wheelview.adapter.NumericWheelAdapter;

import java.util.Calendar;

/**
 * Shows a bottom popup with year, month and day wheels. Every finished scroll reports the date
 * through onDatePickListener, and a year or month change first gives the day wheel the days of
 * that month. 确定 reports and closes, 取消 closes.
 */
public class DatePikerFactory {

    /**
     * First year on the year wheel; index 0 stands for 1950, so 1990 is index 40.
     */
    private static final int START_YEAR = 1950;

    Activity mActivity;
    private WheelView year;
    private WheelView month;
    private WheelView day;
    onDatePickListener onListener;
    View mViewDatePiker = null;
    PopupWindow mPopDataPiker = null;

    public DatePikerFactory(Activity context) {
        mActivity = context;
    }

    /**
     * The listener must be non-null.
     */
    public void showPhotoPiker(Activity context, onDatePickListener onlistener) {
        onListener = onlistener;
        // A new view and popup are built on each call, so wheel positions do not carry over
        // between shows.
        mViewDatePiker = getDataPick();
        mPopDataPiker = new PopupWindow(mViewDatePiker, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopDataPiker.setAnimationStyle(R.style.mypopwindow_anim_style);
        mPopDataPiker.setBackgroundDrawable(new ColorDrawable(0x90000000));
        // With a background drawable set, touches outside the popup dismiss it.
        mPopDataPiker.setOutsideTouchable(true);
        mPopDataPiker.setTouchable(true);
        mPopDataPiker.setFocusable(true);
        mPopDataPiker.showAtLocation(context.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Any year divisible by 4 is treated as a leap year, as in PersonPikerFactory.
     */
    private int getDay(int year, int month) {
        switch (month) {
            case 2:
                return year % 4 == 0 ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    public View getDataPick() {
        Calendar c = Calendar.getInstance();
        int curYear = c.get(Calendar.YEAR);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.wheel_date_picker, null);
        year = (WheelView) view.findViewById(R.id.year);
        month = (WheelView) view.findViewById(R.id.month);
        day = (WheelView) view.findViewById(R.id.day);

        NumericWheelAdapter yearAdapter = new NumericWheelAdapter(mActivity, START_YEAR, curYear);
        yearAdapter.setLabel("年");
        year.setViewAdapter(yearAdapter);
        year.addScrollingListener(scrollListener);
        NumericWheelAdapter monthAdapter = new NumericWheelAdapter(mActivity, 1, 12, "%02d");
        monthAdapter.setLabel("月");
        month.setViewAdapter(monthAdapter);
        month.setCyclic(true);
        month.addScrollingListener(scrollListener);
        day.setCyclic(true);
        day.addScrollingListener(scrollListener);

        // Calendar.MONTH is already 0-based, matching the month wheel index; e.g. March gives
        // index 2.
        year.setCurrentItem(curYear - START_YEAR);
        month.setCurrentItem(c.get(Calendar.MONTH));
        // The day wheel has no adapter until initDay runs, and setCurrentItem on a wheel without
        // items stores 0, so initDay must come before the day is set; on 15 March the day index
        // becomes 14.
        initDay(curYear, c.get(Calendar.MONTH) + 1);
        day.setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick();
                mPopDataPiker.dismiss();
            }
        });
        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDataPiker.dismiss();
            }
        });
        return view;
    }

    private void initDay(int arg1, int arg2) {
        int maxDay = getDay(arg1, arg2);
        // Clamps the day before the shorter adapter is set: going from 31 January (index 30) to a
        // 28-day February leaves index 27, the 28th.
        if (day.getCurrentItem() >= maxDay) {
            day.setCurrentItem(maxDay - 1);
        }
        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(mActivity, 1, maxDay, "%02d");
        numericWheelAdapter2.setLabel("日");
        day.setViewAdapter(numericWheelAdapter2);
    }

    private void pick() {
        // Turns indexes back into values; hour and minute are always passed as 0.
        onListener.onPikers(year.getCurrentItem() + START_YEAR, month.getCurrentItem() + 1,
                day.getCurrentItem() + 1, 0, 0);
    }

    OnWheelScrollListener scrollListener = new OnWheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Only a year or month change can change the month length, so a day scroll skips the
            // rebuild. Every finished touch reports the date, even a tap that moved nothing.
            if (wheel != day) {
                initDay(year.getCurrentItem() + START_YEAR, month.getCurrentItem() + 1);
            }
            pick();
        }
    };

    //回调接口
    public interface onDatePickListener {
        public void onPikers(int year, int month, int day, int hour, int min);
    }
}
