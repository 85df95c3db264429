// Stand-in for the Baidu push SDK (com.baidu.android.pushservice), which no registry serves.
// startWork only logs: no push channel is opened.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final String TAG = "PushManager";

    public static void startWork(Context context, int loginType, String apiKey) {
        Log.i(TAG, "startWork (stand-in) loginType:" + loginType + " apiKey:" + apiKey);
    }
}
