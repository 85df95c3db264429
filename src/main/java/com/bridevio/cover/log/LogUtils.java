/*
 * Passes a tag and message straight to Android's error-level log.
 */
package com.bridevio.cover.log;

import android.util.Log;

public class LogUtils {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
