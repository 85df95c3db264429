/*
 * Static holder for the application Context, null until init runs, plus the logged-in uid read
 * from Config._UID.
 */
package com.selrovel.protocol.util;

import android.content.Context;

import com.selrovel.protocol.Config;

public class ContextUtil {

    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The logged-in user as "openId@domain", or null.
     */
    public static String getUid() {
        return Config._UID;
    }
}
