package com.alibaba.wukong.sync;

/**
 * 同步模块的运行环境: 当前账号的数据库名
 *
 */
public class SyncRuntime {

    private volatile String mDbName;

    private SyncRuntime() {
    }

    public static SyncRuntime getInstance() {
        return InstanceHolder.instance;
    }

    public String getDbName() {
        return mDbName;
    }

    /**
     * Set when sync starts for an account, null when it stops.
     */
    public void setDbName(String dbName) {
        mDbName = dbName;
    }

    static class InstanceHolder {
        static SyncRuntime instance = new SyncRuntime();
    }
}
