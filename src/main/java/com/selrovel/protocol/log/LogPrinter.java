/*
 * Sends each line to logcat under the tag "lwp" at the given priority. When an exception is
 * passed, its stack trace is added on a new line.
 */
package com.selrovel.protocol.log;

import android.util.Log;

/**
 * Prints log lines to logcat.
 */
public class LogPrinter {

    private static final String TAG = "lwp";

    public void print(int level, String msg, Throwable e) {
        if (e != null) {
            Log.println(level, TAG, msg + '\n' + Log.getStackTraceString(e));
        } else {
            Log.println(level, TAG, msg);
        }
    }
}
