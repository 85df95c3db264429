/*
 * Serves follow relations for the IM client. Paged listings and single-status lookups read the
 * local follow cache, while full fetch, follow and unfollow go through the follow RPC on the IM
 * context executor and merge successful results into that cache. Data calls check login through
 * IMUtils.isLogin before doing work, and they wrap task startup in a trace that a finally block
 * ends. Follow and unfollow also push the changed entry to FollowNotifier listeners after the
 * cache merge. The nested sync listener reuses fetchAllFollows to refresh the cache and notify
 * listeners, and one shared instance is reached through getInstance.
 */
package com.alibaba.wukong.im.relation;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.analytics.StatisticsTools;
import com.alibaba.wukong.im.Follow;
import com.alibaba.wukong.im.FollowImpl;
import com.alibaba.wukong.im.FollowListener;
import com.alibaba.wukong.im.FollowNotifier;
import com.alibaba.wukong.im.FollowService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMTask;
import com.alibaba.wukong.im.base.IMUtils;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.sync.SyncAck;
import com.alibaba.wukong.sync.SyncEventListener;

import java.util.ArrayList;
import java.util.List;

public class FollowServiceImpl implements FollowService {

    /**
     * Private so that the holder's static field is the only instance.
     */
    private FollowServiceImpl() {
    }

    /**
     * Holder idiom: InstanceHandler is initialised on the first call, and the JVM's class
     * initialisation makes sure sInstance is created once, even across threads.
     */
    public static FollowServiceImpl getInstance() {
        return InstanceHandler.sInstance;
    }

    static class InstanceHandler {
        public static FollowServiceImpl sInstance = new FollowServiceImpl();

        private InstanceHandler() {
        }

    }

    @Override
    public void addFollowListener(FollowListener listener) {
        // Null listeners are ignored rather than passed to FollowNotifier.
        if (listener != null) {
            FollowNotifier.addListener(listener);
        }
    }

    @Override
    public void removeFollowListener(FollowListener listener) {
        if (listener != null) {
            FollowNotifier.removeListener(listener);
        }
    }

    public static class FollowRemarkSyncListener implements SyncEventListener {
        @Override
        public void onTooLong2(SyncAck ack) {

            // Acknowledges the sync event before the fetch starts. A failed fetch below only logs
            // and records a failure rate; it does not hold back the ack.
            ack.success();

            // Goes through the FollowService registered with IMEngine rather than through this
            // instance directly.
            FollowService followService = IMEngine.getIMService(FollowService.class);
            followService.fetchAllFollows(new Callback<List<Follow>>() {
                @Override
                public void onSuccess(List<Follow> data) {
                    TraceUtil.logInfo("[PUSH] SyncEvent", "fetch suc follows in too long2");
                    StatisticsTools.commitRateSuccess("SyncAll", "Follow");
                    // Listeners hear only about a non-empty result, and they get a fresh ArrayList
                    // copy of it.
                    if (data != null && data.size() > 0) {
                        ArrayList<Follow> followList = new ArrayList<Follow>(data);
                        FollowNotifier.onChanged(followList);
                    }
                }

                @Override
                public void onProgress(List<Follow> data, int progress) {

                }

                @Override
                public void onException(String code, String reason) {
                    TraceUtil.logInfo("[PUSH] SyncEvent", "fetch fail follows in too long2");
                    StatisticsTools.commitRateFailure("SyncAll", "Follow", code, "");
                }
            });
        }
    }

    @Override
    public void listFollowings(int offset, long onlineTag, final int max, Callback<List<Follow>> callback) {
        // Reads a page of FOLLOWING entries from the cache; onlineTag is not passed on.
        fetchFollows(offset, Follow.FollowStatus.FOLLOWING, max, callback);
    }

    @Override
    public void listFollows(int offset, long onlineTag, final int max, Callback<List<Follow>> callback) {
        // Same as listFollowings, but with status FOLLOWER.
        fetchFollows(offset, Follow.FollowStatus.FOLLOWER, max, callback);
    }

    @Override
    public void fetchAllFollows(Callback<List<Follow>> callback) {

        // IMUtils.isLogin receives the callback, so when it returns false nothing else happens
        // here and no trace is started.
        if (!IMUtils.isLogin(callback)) {
            return;
        }

        TraceWrapper connectTrace = null;
        try {
            connectTrace = TraceUtil.startTrace("[TAG] fetch all follow ");
            new IMTask<Void, List<FollowImpl>>(
                    new IMUtils.ListCallback<Follow>(callback), true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<List<FollowImpl>> listener) {
                    // Asks the follow RPC for the full list, passing 1000 as its first argument;
                    // the task's listener receives the List<FollowImpl> result.
                    IMModule.getInstance().getFollowRpc().fetchAllFollows(1000, listener);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    // Only a successful, non-null result is merged into the follow cache. The
                    // RPCResult is returned unchanged either way, and no FollowNotifier event is
                    // raised here.
                    if (rpcResult != null && rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        IMModule.getInstance().getFollowCache().mergeFollows(rpcResult.mRpcResult);
                    }

                    return rpcResult;
                }
            }.start();
        } finally {
            // Ends the trace on every exit, including when building or starting the task throws.
            TraceUtil.endTrace(connectTrace);
        }
    }

    private void fetchFollows(int offset, final Follow.FollowStatus status, final int max, Callback<List<Follow>> callback) {

        // Rejects a zero or negative page size with code 101002 before any login check; offset is
        // not validated.
        if (max <= 0) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid count");
            return;
        }

        if (!IMUtils.isLogin(callback)) {
            return;
        }

        final int inOffset = offset;
        TraceWrapper connectTrace = null;
        try {
            connectTrace = TraceUtil.startTrace("[TAG] follow list");
            new IMTask<Void, List<FollowImpl>>(
                    new IMUtils.ListCallback<Follow>(callback), false, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<List<FollowImpl>> listener) {

                    // No RPC runs here despite the hook name. The page comes from the follow
                    // cache, filtered by status, starting at inOffset and holding at most max
                    // entries.
                    List<FollowImpl> users = IMModule.getInstance().getFollowCache().listFollows(inOffset, max, status);

                    // Answers the caller's callback directly, not the task listener, with a
                    // List<Follow> copy, or with null when the cache returns null.
                    CallbackUtils.onSuccess(callback, users == null ? null : new ArrayList<Follow>(users));
                }


            }.start();
        } finally {
            TraceUtil.endTrace(connectTrace);
        }
    }

    @Override
    public void follow(final long onlineTag, final long openId, Callback<Follow> callback) {

        if (!IMUtils.isLogin(callback)) {
            return;
        }
        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] follow start");
            trace.info("[API] follow openId" + openId);
            if (!IMUtils.isLogin(callback)) {
                return;
            }
            new IMTask<Void, FollowImpl>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<FollowImpl> listener) {
                    IMModule.getInstance().getFollowRpc().follow(onlineTag, openId, listener);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    // On success the single result is wrapped in a one-element list. It is merged
                    // into the follow cache first and then sent to FollowNotifier, so listeners
                    // that read the cache already see the new state.
                    if (rpcResult != null && rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        FollowImpl followObject = rpcResult.mRpcResult;
                        List<FollowImpl> listFlowObject = new ArrayList<FollowImpl>();
                        listFlowObject.add(followObject);
                        IMModule.getInstance().getFollowCache().mergeFollows(listFlowObject);

                        ArrayList<Follow> changeList = new ArrayList<Follow>(listFlowObject);
                        FollowNotifier.onChanged(changeList);
                    }

                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    @Override
    public void unfollow(final long tag, final long openId, Callback<Follow> callback) {

        if (!IMUtils.isLogin(callback)) {
            return;
        }
        TraceWrapper connectTrace = null;
        try {
            connectTrace = TraceUtil.startTrace("[TAG] unfollow start");
            connectTrace.info("[API] unfollow openId" + openId);
            if (!IMUtils.isLogin(callback)) {
                return;
            }
            new IMTask<Void, FollowImpl>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, final Callback<FollowImpl> listener) {

                    IMModule.getInstance().getFollowRpc().unfollow(tag, openId, listener);
                }


                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    // Same post-processing as follow: the one returned entry is merged into the
                    // cache, then sent out as a one-element change event.
                    if (rpcResult != null && rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        FollowImpl followObject = rpcResult.mRpcResult;
                        List<FollowImpl> listFlowObject = new ArrayList<FollowImpl>();
                        listFlowObject.add(followObject);
                        IMModule.getInstance().getFollowCache().mergeFollows(listFlowObject);

                        ArrayList<Follow> changeList = new ArrayList<Follow>(listFlowObject);
                        FollowNotifier.onChanged(changeList);
                    }

                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(connectTrace);
        }
    }

    @Override
    public void getStatus(final long tag, final long openId, final Callback<Follow> callback) {

        if (!IMUtils.isLogin(callback)) {
            return;
        }
        TraceWrapper connectTrace = null;
        try {
            connectTrace = TraceUtil.startTrace("[TAG] getStatus start");
            connectTrace.info("[API]get user follow mode" + openId);
            if (!IMUtils.isLogin(callback)) {
                return;
            }
            new IMTask<Void, FollowImpl>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, final Callback<FollowImpl> listener) {

                    // Looks the status up only in the follow cache, by openId; tag plays no part,
                    // and a missing entry reaches the callback as null.
                    FollowImpl follow = IMModule.getInstance().getFollowCache().getFollow(openId);

                    // Answers the caller's callback directly rather than through the task
                    // listener.
                    if (callback != null) {
                        callback.onSuccess(follow);
                    }
                }
            }.start();
        } finally {
            TraceUtil.endTrace(connectTrace);
        }
    }

    /**
     * Supplies the executor that every IMTask here runs on.
     */
    private IMContext getIMContext() {
        return IMContext.getInstance();
    }

}
