/*
 * Keeps the latest sync point in memory and mirrors it in preferences as comma-separated text in
 * the order pts, highPts, seq, timestamp; the stored value is loaded lazily on the first read.
 */
package com.alibaba.wukong.sync;

import android.text.TextUtils;

import com.alibaba.wukong.auth.SyncPoint;
import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.utils.PrefsTools;

/**
 * 同步点: 服务端推来的最新同步点, 连接认证时放在 "sync" 头里带给服务端
 */
public class SyncService {
    private static final String KEY_SYNC_INFO = "wk_sync_info";

    /**
     * volatile, so getSyncInfo callers see the latest point without taking the lock that update
     * holds.
     */
    private volatile SyncPoint mSyncInfo;

    private SyncService() {
    }

    public static SyncService getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * @return the latest sync point, or null before the first one
     */
    public SyncPoint getSyncInfo() {
        SyncPoint info = mSyncInfo;
        if (info == null) {
            // When nothing is in memory, the point is rebuilt from preferences; for example,
            // "5,9,3,7" gives pts 5, highPts 9, seq 3 and timestamp 7.
            String saved = PrefsTools.getInstance().getString(KEY_SYNC_INFO, "");
            if (!TextUtils.isEmpty(saved)) {
                String[] parts = saved.split(",");
                info = new SyncPoint();
                info.pts = Long.parseLong(parts[0]);
                info.highPts = Long.parseLong(parts[1]);
                info.seq = Long.parseLong(parts[2]);
                info.timestamp = Long.parseLong(parts[3]);
                // Cached, so later reads skip parsing.
                mSyncInfo = info;
            }
        }
        return info;
    }

    /**
     * Stores the pushed sync point; fields the model leaves out keep their value.
     */
    public synchronized SyncPoint update(SyncInfoModel model) {
        // Merge example: if the old point has pts 5 and the model carries only seq 4, the result
        // keeps pts 5 and takes seq 4; without an old point, missing fields become 0.
        SyncPoint old = getSyncInfo();
        SyncPoint info = new SyncPoint();
        info.pts = model.pts != null ? model.pts : (old == null ? 0 : old.pts);
        info.highPts = model.highPts != null ? model.highPts : (old == null ? 0 : old.highPts);
        info.seq = model.seq != null ? model.seq : (old == null ? 0 : old.seq);
        info.timestamp = model.timestamp != null ? model.timestamp : (old == null ? 0 : old.timestamp);
        mSyncInfo = info;
        // Written in the same field order that getSyncInfo parses.
        PrefsTools.getInstance().setString(KEY_SYNC_INFO, info.pts + "," + info.highPts + "," + info.seq + "," + info.timestamp);
        return info;
    }

    static class InstanceHolder {
        static SyncService sInstance = new SyncService();
    }
}
