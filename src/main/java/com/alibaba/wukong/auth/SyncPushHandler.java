/*
 * Handles sync pushes. The constructor subscribes the instance to "/push/sync". apply decodes the
 * payload into a SyncInfoModel, using the cast chosen by the "dt" header. If decoding fails, the
 * push is answered with BAD_REQUEST and nothing else happens. Otherwise OK is sent, the model is
 * stored through SyncService, and the returned point's pts and seq go to each listener in
 * SyncPushListeners.
 */
package com.alibaba.wukong.auth;

import android.util.Log;

import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.push.WKSyncPushListener;
import com.alibaba.wukong.sync.SyncService;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

/**
 * 同步推送 (/push/sync): 载荷是新的同步点, 存进 SyncService 再告诉 WKSyncPushListener
 */
public class SyncPushHandler implements Receive<Request, Response> {
    private static final String TAG = "WKSyncLog";

    public SyncPushHandler() {
        LWP.subscribe("/push/sync", this);
    }

    @Override
    public void apply(Request request, Callback<Response> callback) {
        SyncInfoModel model;
        try {
            model = (SyncInfoModel) CastFactory.getCast(request.header("dt")).cast(request.payload(), SyncInfoModel.class);
        } catch (Exception e) {
            Log.w(TAG, "sync push payload error", e);
            callback.apply(Response.response(request, Constants.Status.BAD_REQUEST).build());
            return;
        }
        // The push is acknowledged before the update and the listener calls. So a null model or a
        // failing listener still leaves the sender with OK.
        callback.apply(Response.response(request, Constants.Status.OK).build());
        if (model == null) {
            return;
        }
        SyncPoint info = SyncService.getInstance().update(model);
        for (WKSyncPushListener listener : SyncPushListeners.sListeners) {
            listener.onSyncPush(info.pts, info.seq);
        }
    }
}
