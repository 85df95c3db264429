package com.alibaba.wukong.im.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * Android helpers of the im module
 */
public class AndTools {

    /**
     * Free bytes of the internal data partition.
     */
    public static long getAvailableInternalSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes();
    }
}
