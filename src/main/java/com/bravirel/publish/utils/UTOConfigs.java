package com.bravirel.publish.utils;

import android.app.Activity;

import java.util.ArrayList;

public class UTOConfigs {
    /**
     * start activityForResult REQUESTCODE : car model
     */
    public static int LIST_SELECT_CAR_MODEL = 1;
    
    /**
     * start activityForResult REQUESTCODE : city model
     */
    public static int LIST_SELECT_CITY_MODEL = 2;

    //放入多个activity
    public static ArrayList<Activity> mApps = new ArrayList<Activity>();

}
