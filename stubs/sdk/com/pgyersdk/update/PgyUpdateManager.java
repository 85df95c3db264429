// Stand-in for the Pgyer SDK's update checker (com.pgyersdk.update), which no registry serves.
// Registration only logs: no remote update check is made.
package com.pgyersdk.update;

import android.app.Activity;
import android.util.Log;

public class PgyUpdateManager {
    private static final String TAG = "PgyUpdateManager";

    public static void register(Activity activity) {
        Log.i(TAG, "register (stand-in, no update check)");
    }
}
