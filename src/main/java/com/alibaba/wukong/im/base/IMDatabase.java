package com.alibaba.wukong.im.base;

import com.alibaba.wukong.im.context.IMContext;

/**
 * Base of the im tables: the name of the logged-in account's database, null when logged out.
 */
public class IMDatabase {

    protected static String getReadableDatabase() {
        return IMContext.getInstance().getDatabase();
    }

    /**
     * Null also when the disk is full.
     */
    protected static String getWritableDatabase() {
        if (IMContext.getInstance().isDiskFull()) {
            return null;
        }
        return IMContext.getInstance().getDatabase();
    }
}
