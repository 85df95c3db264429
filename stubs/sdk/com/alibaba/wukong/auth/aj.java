// Stand-in for the obfuscated crash-reporter entry class (its SDK is not served by any registry);
// only DoraemonUT.initMotuCrashReporter calls it. Nothing is reported.
package com.alibaba.wukong.auth;

import android.content.Context;

public class aj {
    private static final aj sInstance = new aj();

    public static aj O() { return sInstance; }

    public void a(Context context, String appKey, String version, String channel, String nick, ak config) { }

    public void k(String userNick) { }
}
