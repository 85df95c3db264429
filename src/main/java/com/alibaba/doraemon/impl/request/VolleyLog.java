package com.alibaba.doraemon.impl.request;

import android.util.Log;

public class VolleyLog {

    public static final String TAG = "Volley";

    /**
     * Read once from Log.isLoggable when the class loads and can be reassigned; d prints only
     * while it is true, and e always prints.
     */
    public static boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE);

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
