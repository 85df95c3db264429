/*
 * Implements the blacklist service as a lazily created singleton. Every operation first checks
 * login with IMUtils.isLogin, which answers the callback itself when the check fails. Each
 * operation then runs its work as an IMTask on the IM context's executor. List and status reads
 * come from the blacklist cache that IMModule holds. Fetch-all, add and remove call the blacklist
 * RPC client and, on a successful answer with a body, merge that answer into the same cache in
 * onAfterRpc; add and remove also notify the listeners registered with BlacklistNotifier.
 */
package com.alibaba.wukong.im.relation;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.Blacklist;
import com.alibaba.wukong.im.BlacklistImpl;
import com.alibaba.wukong.im.BlacklistListener;
import com.alibaba.wukong.im.BlacklistNotifier;
import com.alibaba.wukong.im.BlacklistService;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMTask;
import com.alibaba.wukong.im.base.IMUtils;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Blacklist operations: list and status queries read the local blacklist cache, while add, remove
 * and full fetch go over RPC (BlacklistRpcClient) and update the cache.
 */
public class BlacklistServiceImpl implements BlacklistService {

    /**
     * Private, so the holder's instance is the only one.
     */
    private BlacklistServiceImpl() {
    }

    /**
     * The holder class, and with it the instance, is loaded on the first call.
     */
    public static BlacklistServiceImpl getInstance() {
        return InstanceHandler.sInstance;
    }

    static class InstanceHandler {
        public static BlacklistServiceImpl sInstance = new BlacklistServiceImpl();

        private InstanceHandler() {
        }
    }

    @Override
    public void addBlacklistListener(BlacklistListener listener) {
        // Registered listeners get the records changed by add and remove; list and fetch-all do
        // not notify them.
        BlacklistNotifier.addListener(listener);
    }

    @Override
    public void removeBlacklistListener(BlacklistListener listener) {
        BlacklistNotifier.removeListener(listener);
    }

    @Override
    public void listBlacklists(final int offset, final int max, final Callback<List<Blacklist>> callback) {
        // A zero or negative page size fails with code 101002 before the login check, and no task
        // is started; offset goes to the cache as given.
        if (max <= 0) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid count");
            return;
        }
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        TraceWrapper trace = null;
        try {
            // The finally block ends the trace whether or not building or starting the task
            // throws.
            trace = TraceUtil.startTrace("[TAG] blacklist list");
            // ListCallback adapts the task's List<BlacklistImpl> result to the caller's
            // List<Blacklist> callback.
            new IMTask<Void, List<BlacklistImpl>>(
                    new IMUtils.ListCallback<Blacklist>(callback), false, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<List<BlacklistImpl>> listener) {
                    // Served from the local cache only.
                    List<BlacklistImpl> blacklists = IMModule.getInstance().getBlacklistCache().listBlacklists(offset, max);
                    // A null cache result is passed on as null; otherwise the records are copied
                    // into a new List<Blacklist>.
                    CallbackUtils.onSuccess(callback, blacklists == null ? null : new ArrayList<Blacklist>(blacklists));
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    @Override
    public void fetchAllBlacklists(Callback<List<Blacklist>> callback) {
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] fetch all blacklist");
            new IMTask<Void, List<BlacklistImpl>>(
                    new IMUtils.ListCallback<Blacklist>(callback), true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<List<BlacklistImpl>> listener) {
                    IMModule.getInstance().getmBlacklistRpc().listBlacklists(1000, listener);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    // The cache changes only when the answer is a success with a non-null body;
                    // the result is returned unchanged in every case.
                    if (rpcResult != null && rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        IMModule.getInstance().getBlacklistCache().mergeBlacklists(rpcResult.mRpcResult);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    @Override
    public void addToBlacklist(final long openId, Callback<Blacklist> callback) {
        // Add and remove share one path in change, which differs only in the RPC it calls.
        change(true, openId, callback);
    }

    @Override
    public void removeFromBlacklist(final long openId, Callback<Blacklist> callback) {
        change(false, openId, callback);
    }

    /**
     * Adds or removes over RPC; the returned record is merged into the cache, then the listeners
     * are told.
     */
    private void change(final boolean add, final long openId, Callback<Blacklist> callback) {
        // openId must be positive; 0 or a negative id fails with 101002 without a login check or a
        // server call.
        if (openId <= 0) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid openId");
            return;
        }
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace(add ? "[TAG] blacklist add" : "[TAG] blacklist remove");
            trace.info("[API] blacklist openId" + openId);
            new IMTask<Void, BlacklistImpl>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<BlacklistImpl> listener) {
                    if (add) {
                        IMModule.getInstance().getmBlacklistRpc().addToBlacklist(openId, listener);
                    } else {
                        IMModule.getInstance().getmBlacklistRpc().removeFromBlacklist(openId, listener);
                    }
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    if (rpcResult != null && rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        // The single returned record is wrapped in a list because mergeBlacklists
                        // takes a list.
                        List<BlacklistImpl> blacklists = new ArrayList<BlacklistImpl>();
                        blacklists.add(rpcResult.mRpcResult);
                        IMModule.getInstance().getBlacklistCache().mergeBlacklists(blacklists);

                        // Listeners are notified after the merge, so a listener that reads the
                        // cache sees the change; they receive a new list holding the record.
                        BlacklistNotifier.onChanged(new ArrayList<Blacklist>(blacklists));
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    @Override
    public void getStatus(final long openId, final Callback<Blacklist> callback) {
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        new IMTask<Void, BlacklistImpl>(callback, false, getIMContext().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<BlacklistImpl> listener) {
                // Answers from the cache only, with null when nothing is cached for openId.
                listener.onSuccess(IMModule.getInstance().getBlacklistCache().getBlacklist(openId));
            }
        }.start();
    }

    /**
     * Every task in this class runs on the executor of the process-wide IMContext.
     */
    private IMContext getIMContext() {
        return IMContext.getInstance();
    }
}
