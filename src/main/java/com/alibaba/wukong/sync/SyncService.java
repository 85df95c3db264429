package com.alibaba.wukong.sync;

import android.text.TextUtils;

import com.alibaba.wukong.auth.y;
import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.utils.PrefsTools;

/**
 * 同步点: 服务端推来的最新同步点, 连接认证时放在 "sync" 头里带给服务端
 */
public class SyncService {
    private static final String KEY_SYNC_INFO = "wk_sync_info";

    private volatile y mSyncInfo;

    private SyncService() {
    }

    public static SyncService getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * @return the latest sync point, or null before the first one
     */
    public y getSyncInfo() {
        y info = mSyncInfo;
        if (info == null) {
            String saved = PrefsTools.getInstance().getString(KEY_SYNC_INFO, "");
            if (!TextUtils.isEmpty(saved)) {
                String[] parts = saved.split(",");
                info = new y();
                info.bd = Long.parseLong(parts[0]);
                info.bg = Long.parseLong(parts[1]);
                info.be = Long.parseLong(parts[2]);
                info.bf = Long.parseLong(parts[3]);
                mSyncInfo = info;
            }
        }
        return info;
    }

    /**
     * Stores the pushed sync point; fields the model leaves out keep their value.
     */
    public synchronized y update(SyncInfoModel model) {
        y old = getSyncInfo();
        y info = new y();
        info.bd = model.pts != null ? model.pts : (old == null ? 0 : old.bd);
        info.bg = model.highPts != null ? model.highPts : (old == null ? 0 : old.bg);
        info.be = model.seq != null ? model.seq : (old == null ? 0 : old.be);
        info.bf = model.timestamp != null ? model.timestamp : (old == null ? 0 : old.bf);
        mSyncInfo = info;
        PrefsTools.getInstance().setString(KEY_SYNC_INFO, info.bd + "," + info.bg + "," + info.be + "," + info.bf);
        return info;
    }

    static class InstanceHolder {
        static SyncService sInstance = new SyncService();
    }
}
