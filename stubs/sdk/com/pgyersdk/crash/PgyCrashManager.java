// Stand-in for the Pgyer SDK's crash reporter (com.pgyersdk.crash), which no registry serves.
// Registration only logs: no crash reports leave the device.
package com.pgyersdk.crash;

import android.content.Context;
import android.util.Log;

public class PgyCrashManager {
    private static final String TAG = "PgyCrashManager";

    public static void register(Context context) {
        Log.i(TAG, "register (stand-in, no reports sent)");
    }
}
