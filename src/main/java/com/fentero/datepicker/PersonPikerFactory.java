/*
 * Shows a bottom popup with a cyclic wheel for choosing a count from 1 to 6 and reports the choice
 * through onDatePickListener. It also holds helpers for month lengths, whole-year age from a
 * yyyy-MM-dd string and zodiac sign lookup. showPersonPiker must run first: it stores the listener
 * and the inflater, builds the wheel view with getDataPick and shows it in a PopupWindow. Each
 * time the wheel stops scrolling, scrollListener passes the selected value to the listener.
 */
package com.fentero.datepicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fentero.datepicker.wheelview.OnWheelScrollListener;
import com.fentero.datepicker.wheelview.WheelView;
import com.fentero.datepicker.wheelview.adapter.NumericWheelAdapter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PersonPikerFactory  {

    Activity mActivity;
    LinearLayout ll;
    private WheelView year;
    private LayoutInflater inflater = null;
    View view = null;
    TextView tv1;
    TextView tv2;
    public PersonPikerFactory(Activity context){
        mActivity = context;
    }

    boolean isMonthSetted = false;
    boolean isDaySetted = false;
    onDatePickListener onListener;
    public void showPersonPiker(Context context, onDatePickListener onlistener){
        onListener = onlistener;
        inflater = LayoutInflater.from(mActivity);
        mViewDatePiker = getDataPick();

        mPopDataPiker = new PopupWindow(mViewDatePiker, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopDataPiker.setAnimationStyle(R.style.mypopwindow_anim_style);
        // Semi-transparent black background, alpha 0x90.
        ColorDrawable dw = new ColorDrawable(0x90000000);
        mPopDataPiker.setBackgroundDrawable(dw);
        //-----设置可触摸外面和能获取焦点
        mPopDataPiker.setOutsideTouchable(true);  //设置点击窗口外边窗口消失
        mPopDataPiker.update();
        mPopDataPiker.setTouchable(true);
        // Focusable lets the popup take key events such as Back, and with outside touch enabled it
        // dismisses when touched outside.
        mPopDataPiker.setFocusable(true);
        mViewDatePiker.setFocusableInTouchMode(true);// 设置触摸
        mPopDataPiker.setOutsideTouchable(true);
        mPopDataPiker.showAtLocation(mViewDatePiker, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Treats every year divisible by 4 as leap, e.g. getDay(2024, 2) is 29 and getDay(2023, 2) is
     * 28. Months 4, 6, 9, 11 and any value outside 1..12 get 30.
     */
    private int getDay(int year, int month) {
        boolean bLeap = false;
        switch (year % 4) {
            case 0:
                bLeap = true;
                break;
            default:
                bLeap = false;
                break;
        }

        int day = 30;
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                day = 31;
                break;
            case 2:
                day = bLeap ? 29 : 28;
                break;
            default:
                day = 30;
                break;
        }

        return day;
    }

    View mViewDatePiker = null;

    public View getDataPick() {
        // Relies on the inflater set by showPersonPiker; called before it, this throws
        // NullPointerException.
        view = inflater.inflate(R.layout.wheel_person_picker, null);
        year = (WheelView) view.findViewById(R.id.year);

        // Values 1 to 6 labeled 人. Current item 0 maps to value 1, which onScrollingFinished
        // recovers by adding 1 to the index.
        NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(mActivity, 1, 6);
        numericWheelAdapter1.setLabel("人");
        year.setViewAdapter(numericWheelAdapter1);
        year.setCyclic(true);
        year.addScrollingListener(scrollListener);
        year.setVisibleItems(6);
        year.setCurrentItem(0);
        return view;
    }

    private void initDay(int arg1, int arg2) {
        // Day adapter sized by getDay, with two-digit labels such as 01.
        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(mActivity, 1, getDay(arg1, arg2), "%02d");
        numericWheelAdapter2.setLabel("日");
    }

    PopupWindow mPopDataPiker = null;

    OnWheelScrollListener scrollListener = new OnWheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {

        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Index 0..5 becomes 1..6. Only the first argument carries data and the rest are 0.
            // showPersonPiker sets onListener before the popup is shown.
            int n_year = year.getCurrentItem() + 1;

            onListener.onPikers(n_year, 0, 0, 0, 0);
        }
    };

    @SuppressLint("SimpleDateFormat")
    public static final String calculateDatePoor(String date) {
        try {
            if (TextUtils.isEmpty(date)) {
                return "0";
            }
            // Both dates go through this pattern, so time of day is dropped and the difference is
            // in whole days.
            final SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd");
            // 用String类型格式化日期
            Date birthdayDate = dfs.parse(date);
            String currDate = dfs.format(new Date());
            Date currentDate = dfs.parse(currDate);

            // 将两个日期都转换为毫秒
            long quot = 0;
            if (birthdayDate.getTime() > currentDate.getTime()) {
                return "0";
            } else {
                // Adds one day so the current day counts, e.g. 364 days apart gives 365 days, 365
                // / 365.00 = 1.00, age 1.
                quot = currentDate.getTime() - birthdayDate.getTime() + 24 * 60 * 60 * 1000;
            }
            // 获取天
            quot = quot / 1000 / 60 / 60 / 24;
            // Locale.US keeps '.' as the decimal separator so new Double can parse the text.
            // intValue then truncates, so 1.99 gives 1.
            String years = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(quot / 365.00f);
            if (TextUtils.isEmpty(years)) {
                return "0";
            } else {
                return String.valueOf(new Double(years).intValue());
            }
        } catch (Exception e) {
            // Any parse failure, including text not in yyyy-MM-dd, ends here and yields "0".
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * 根据日期获取所属星座
     */
    public String getAstro(int month, int day) {
        String[] astro = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
                "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
        int[] arr = {20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22};// 两个星座分割日
        // Month must be 1..12 or the array lookup throws. Example: month 1 day 10 falls before 20,
        // giving index 0 and 摩羯座; month 12 day 25 keeps index 12, the repeated 摩羯座 at the end of
        // astro.
        int index = month;
        // 所查询日期在分割日之前，索引-1，否则不变
        if (day < arr[month - 1]) {
            index = index - 1;
        }
        return astro[index];
    }

    //回调接口
    public interface onDatePickListener{
        /**
         * year carries the picked value; this class passes month, day, hour and min as 0.
         */
        public void onPikers(int year, int month, int day, int hour, int min);
    }
}
