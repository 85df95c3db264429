/*
 * Holds the process-wide IM state: the application context, the database file name derived from
 * the current login, and a low-disk-space flag. init stores the context, sets up IMModule, and
 * registers a storage-low broadcast receiver and a connection listener. getDatabase derives the
 * name lazily through resetDatabase, which also starts or stops SyncEngine to match the login.
 * isDiskFull reads the flag that the receiver sets, so it measures free space only after a
 * storage-low broadcast has confirmed a low reading.
 */
package com.alibaba.wukong.im.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.alibaba.wukong.ConnectionListener;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.analytics.StatisticsTools;
import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.IMStatus;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.base.DefaultThreadExecutor;
import com.alibaba.wukong.im.base.EventPoster;
import com.alibaba.wukong.im.utils.AndTools;
import com.alibaba.wukong.im.utils.Utils;
import com.alibaba.wukong.sync.SyncEngine;

import java.util.concurrent.Executor;

public class IMContext {
    /**
     * 50 * 1024 * 1024 = 52,428,800, compared against AndTools.getAvailableInternalSize; it both
     * sets the low flag and is the level above which isDiskFull clears it.
     */
    private static final long DISK_LOW_SPACE_THRESHOLD = 50 * 1024 * 1024;
    private static final long DISK_FULL_SPACE_THRESHOLD = 5 * 1024 * 1024;

    protected Context mAppContext;
    /**
     * Volatile because getDatabase reads it without the lock while resetDatabase writes it under
     * the lock.
     */
    private volatile String mDataBase;
    /**
     * Written on an executor thread by the broadcast task and by isDiskFull, and read by
     * isDiskFull, so it is volatile.
     */
    private volatile boolean mLowSpace = false;
    private Executor mSingleExecutor = null;

    public static IMContext getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Must run before getContext returns anything but null; each call registers another receiver
     * and another listener.
     */
    public void init(Context appContext) {
        mAppContext = appContext;
        IMModule.getInstance().init(mAppContext);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        mAppContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (null != intent && Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
                    // The free-space check runs on the shared executor rather than in onReceive.
                    getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            long size = AndTools.getAvailableInternalSize();
                            // The broadcast alone does not set the flag; the measured size must
                            // also be at or below the 50 MiB threshold.
                            if (size <= DISK_LOW_SPACE_THRESHOLD) {
                                mLowSpace = true;
                                TraceUtil.logInfo("[TAG] Disk space", "[BASE] low space");
                            }
                        }
                    });
                }
            }
        }, intentFilter);

        WKManager.registerConnectionListener(new ConnectionListener() {
            @Override
            public void onConnected() {
                StatisticsTools.startDuration("ReceiveReconnect", "totalTime");
            }

            @Override
            public void onDisconnected(String errorType) {
            }
        });
    }

    public Executor getExecutor() {
        return WKManager.getExecutor();
    }
    
    /**
     * Synchronized so that two threads making the first call share one executor, which is then
     * reused.
     */
    public synchronized Executor getSingleExecutor() {
    	if (mSingleExecutor == null) {
    		mSingleExecutor = new DefaultThreadExecutor(1);
    	}
    	
    	return mSingleExecutor;
    }

    public Context getContext() {
        return mAppContext;
    }

    /**
     * A null argument is ignored; otherwise the same executor is handed to both WKManager and
     * SyncEngine.
     */
    public void setExecutor(Executor executor) {
        if (null != executor) {
            WKManager.setExecutor(executor);
            SyncEngine.setThreadPool(executor);
        }
    }

    public String getDatabase() {
        // Reads the volatile field once so that the null check and the return use the same value;
        // the result is still null when nobody is logged in.
        String databaseName = mDataBase;
        if (null == databaseName) {
            databaseName = resetDatabase();
        }

        return databaseName;
    }

    /**
     * Example: openId 1001 and domain "d" give "1001@d", and the name becomes md5("1001@d") +
     * ".db", with SyncEngine started on "1001@d". A missing auth or an openId of 0 clears the
     * name, stops sync and returns null.
     */
    public synchronized String resetDatabase() {
        AuthInfo authInfo = AuthService.getInstance().latestAuthInfo();
        if (authInfo != null && authInfo.getOpenId() != 0) {
            String openIdAndDomain = authInfo.getOpenId() + "@" + authInfo.getDomain();

            String databaseName = Utils.md5(openIdAndDomain);
            mDataBase = databaseName + ".db";
            Log.v("WKLog", "[DB] reset db " + databaseName);
            TraceUtils.infoOnce("[TAG] Base", "[DB] reset db " + databaseName, "base");

            SyncEngine.start(openIdAndDomain);
        } else {
            mDataBase = null;
            Log.v("WKLog", "[DB] reset db null");
            TraceUtils.infoOnce("[TAG] Base", "[DB] reset db null", "base");

            SyncEngine.stop();
        }
        return mDataBase;
    }

    public long getUid() {
        return AuthService.getInstance().getOpenId();
    }

    public String getNick() {
        AuthInfo authInfo = AuthService.getInstance().latestAuthInfo();
        return (null == authInfo) ? null : authInfo.getNickname();
    }

    /**
     * Example with the flag set: 3 MiB free posts STORAGE_FULL and returns true; 20 MiB returns
     * false and keeps the flag; 60 MiB clears the flag. With the flag unset, it returns false
     * without measuring.
     */
    public boolean isDiskFull() {
        if (mLowSpace) {
            long size = AndTools.getAvailableInternalSize();
            if (size <= DISK_FULL_SPACE_THRESHOLD) {
                IMStatus status = new IMStatus();
                status.mStatus = IMStatus.StatusType.STORAGE_FULL;
                EventPoster.onStatusChanged(status);
                TraceUtil.logError("[TAG] Disk space", "[BASE] space full");
                return true;
            } else if(size > DISK_LOW_SPACE_THRESHOLD) {
                mLowSpace = false;
            }
        }

        return false;
    }

    /**
     * The JVM creates sInstance when this holder class is first loaded, so creation is lazy and
     * happens once.
     */
    static class InstanceHolder {
        public static IMContext sInstance;
        static {
            sInstance = new IMContext();
        }

        private InstanceHolder() {
        }
    }
}
