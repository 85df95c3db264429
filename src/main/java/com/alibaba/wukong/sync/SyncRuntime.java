package com.alibaba.wukong.sync;

import com.alibaba.wukong.WKManager;

import java.util.concurrent.Executor;

/**
 * 同步模块的运行环境: 当前账号的数据库名
 *
 */
public class SyncRuntime {

    private volatile String mDbName;
    private volatile Executor mExecutor;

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

    /**
     * The executor stored requests are sent from; WKManager's until SyncEngine.setThreadPool.
     */
    public Executor getExecutor() {
        Executor executor = mExecutor;
        return executor != null ? executor : WKManager.getExecutor();
    }

    public void setExecutor(Executor executor) {
        mExecutor = executor;
    }

    static class InstanceHolder {
        static SyncRuntime instance = new SyncRuntime();
    }
}
