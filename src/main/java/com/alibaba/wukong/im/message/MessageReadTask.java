/*
 * Batches ids of read messages per conversation and reports them to the server. addMessage
 * collects ids per conversation in unreadMsgs and restarts a main-thread timer of 500 ms, or fires
 * at once once a conversation holds more than 100 ids. The timer hands work to the IMContext
 * executor, where realExecute drains every conversation, moves its ids into pendingSet and calls
 * readMessages. When that RPC succeeds, or a synced updateToRead result arrives, the cache read
 * status is updated, and if that returns true the ids leave pendingSet. addMessage ignores ids in
 * pendingSet, so an id already sent is not queued twice.
 */
package com.alibaba.wukong.im.message;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.analytics.StatisticsTools;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.sync.SyncEngine;
import com.alibaba.wukong.sync.SyncListener;
import com.alibaba.wukong.sync.SyncResult;
import com.selrovel.pack.common.TypeHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class MessageReadTask {

    /**
     * Debounce window: each new id restarts it, so a burst of ids is sent in one pass 500 ms after
     * the last one.
     */
    private static final long WAIT_MILLIS = 500L;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps a conversation id to its waiting ids; the lists are plain ArrayLists changed only
     * inside the synchronized methods.
     */
    private ConcurrentHashMap<String, List<Long>> unreadMsgs = new ConcurrentHashMap<>();

    /**
     * Ids already sent whose read status the cache has not yet confirmed; a concurrent set because
     * RPC and sync callbacks touch it.
     */
    private ConcurrentSkipListSet<Long> pendingSet = new ConcurrentSkipListSet<>();

    /**
     * Holder idiom: the instance is created when getInstance first loads this class.
     */
    static class InstanceHolder {
        public static MessageReadTask sInstance = new MessageReadTask();

        private InstanceHolder() {
        }
    }

    public static MessageReadTask getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Registers for synced updateToRead calls; the TypeHolder supplies the generic type List<Long>
     * used to decode the first argument.
     */
    protected MessageReadTask() {
        SyncEngine.addSyncListener(IDLMessageStatusService.class,
                "updateToRead",
                new SyncListener<Void>(new Type[]{new TypeHolder<List<Long>>() {}.getType()}) {
                    @Override
                    public void onResult(final SyncResult<Void> result) {
                        if (result.mSuccess) {
                            StatisticsTools.commitRateSuccess("/r/IDLMessageStatus/updateToRead");
                            IMContext.getInstance().getExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Reads the same "cid" key that realExecute puts into the
                                        // extras; with no extras the cid is null.
                                        String cid = result.mExtras == null ? null : result.mExtras.get("cid");
                                        @SuppressWarnings("unchecked")
                                        List<Long> messageIds = (List<Long>) result.args[0];
                                        // The cache update runs on the executor, not on the thread
                                        // that delivered the sync result.
                                        if (IMModule.getInstance().getMessageCache().updateReadStatus(cid, messageIds)) {
                                            pendingSet.removeAll(messageIds);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            StatisticsTools.commitRateSuccess("/r/IDLMessageStatus/updateToRead");
                        }
                    }
                }
        );
    }

    public synchronized void addMessage(String cid, Long mid) {
        // A null id or one already in flight is dropped; the contains check below also drops
        // duplicates still waiting in the list.
        if (null != mid && !pendingSet.contains(mid)) {
            List<Long> mids = unreadMsgs.get(cid);
            if (mids == null) {
                mids = new ArrayList<>();
                unreadMsgs.put(cid, mids);
            }

            if (!mids.contains(mid)) {
                mids.add(mid);
                // Example: ids 1 to 100 of a conversation each restart the 500 ms wait, and the
                // 101st posts with delay 0; the flush then sends every conversation, not just this
                // one.
                if (mids.size() > 100) {
                    execute(0);
                } else {
                    execute(WAIT_MILLIS);
                }
            }
        }
    }

    private void execute(long delayTime) {
        // Removing before posting keeps at most one queued run, so the timer restarts instead of
        // stacking.
        mHandler.removeCallbacks(readRunnable);
        mHandler.postDelayed(readRunnable, delayTime);
    }

    private Runnable readRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main looper and skips the executor hop when nothing is queued; the RPC
            // work itself runs off the main thread.
            if (unreadMsgs.size() > 0) {
                IMContext.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        realExecute();
                    }
                });
            }
        }
    };

    private synchronized void realExecute() {
        // Removing entries while iterating is allowed on a ConcurrentHashMap; each removed list is
        // owned by its RPC, and addMessage starts a new list for later ids.
        for (final Map.Entry<String, List<Long>> entry : unreadMsgs.entrySet()) {
            final String cid = entry.getKey();
            final List<Long> tmp = unreadMsgs.remove(cid);
            // Marked pending before the RPC, so addMessage ignores these ids while the request is
            // in flight.
            pendingSet.addAll(tmp);
            Map<String, String> extras = new HashMap<>();
            extras.put("cid", cid);
            IMModule.getInstance().getMessageRpc().readMessages(extras, tmp, new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    // The ids leave pendingSet only when the cache reports that it applied the
                    // update.
                    if (IMModule.getInstance().getMessageCache().updateReadStatus(cid, tmp)) {
                        pendingSet.removeAll(tmp);
                    }
                }

                @Override
                public void onProgress(Void data, int progress) {
                }

                @Override
                public void onException(String code, String reason) {
                }
            });
        }
    }

    /**
     * Clears queued and pending ids; a run that is already posted still executes but finds the map
     * empty.
     */
    public synchronized void reset() {
        unreadMsgs.clear();
        pendingSet.clear();
    }
}
