/*
 * Keeps an in-memory copy of the conversation table, split into a map of visible conversations and
 * a map of all others, and keeps it in step with ConversationDB. The copy is loaded lazily on the
 * first call that needs it. After that, most mutators write the database first and change the
 * cached object only when the write reports affected rows. Change events go out through
 * ConversationEventPoster, mostly for visible conversations only. Child conversations pass their
 * last message and unread-count changes up to the parent conversation named by their parent id. A
 * read-write lock guards the maps, the load flag and the integer settings read from WKConfDB under
 * type "conversation".
 */
package com.alibaba.wukong.im.conversation;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.WKConfDB;
import com.alibaba.wukong.im.base.WKConfEntry;
import com.alibaba.wukong.im.base.WKException;
import com.alibaba.wukong.im.message.MessageConverter;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All instances share the two static conversation maps and mConf. Each instance has its own lock
 * and its own isLoaded flag.
 */
public class ConversationCache {

    private static final String TAG = "ConversationCache";
    private static final String TRACE_TAG = "[TAG] ConvCache";

    /**
     * Result codes returned by merge: nothing written, an existing row updated, or a new row
     * inserted.
     */
    public static final int OPERATION_FAILED = 0;
    public static final int ITEM_UPDATED = 1;
    public static final int ITEM_ADDED = 2;

    /**
     * Holds conversations for which ConversationImpl.isVisible is true, keyed by cid. A cid is
     * meant to sit in only one of the two maps. Code that may change visibility calls
     * removeFromCache before addIntoMemory so the object lands in the right map.
     */
    private static final Map<String, ConversationImpl> mVisibleMemoryMap = new ConcurrentHashMap<String, ConversationImpl>();
    /**
     * Holds every cached conversation that is not visible (hidden, quit and similar statuses),
     * keyed by cid.
     */
    private static final Map<String, ConversationImpl> mHideMemoryMap = new ConcurrentHashMap<String, ConversationImpl>();
    /**
     * A plain HashMap filled by loadConf. It is read and written only while this instance's lock
     * is held, and it is emptied by clear().
     */
    private static final Map<String, Integer> mConf = new HashMap<String, Integer>();
    /**
     * Inside this class only clear() writes this flag, and it sets it to false.
     */
    static boolean mHasCached = false;
    /**
     * Set once loadintoMemory has filled the maps; clear() resets it so the next call reloads from
     * the database.
     */
    private boolean isLoaded = false;

    private ReadWriteLock mReadWriteLock;
    private ConversationDB mConversationDB;

    public ConversationCache() {
        mReadWriteLock = new ReentrantReadWriteLock();
        mConversationDB = new ConversationDB();
    }

    /**
     * Checks isLoaded once without the lock and again under the write lock, so concurrent first
     * callers run the database query only once. It returns false only when the query throws
     * WKException. In that case isLoaded stays false and the next caller tries again.
     */
    private boolean loadintoMemory() {
        if (!isLoaded) {
            try {
                mReadWriteLock.writeLock().lock();
                if (isLoaded) {
                    return true;
                }
                List<ConversationImpl> conversations = mConversationDB.queryConversationsFaster();
                // The maps are static, so clearing them here also drops entries that other
                // instances placed there before this instance loaded.
                mVisibleMemoryMap.clear();
                mHideMemoryMap.clear();
                if (conversations != null) {
                    TraceUtils.infoOnce(TRACE_TAG, "[CACHE] loadConv from db, size=" + conversations.size(), "im");
                    for (ConversationImpl co : conversations) {
                        addIntoMemory(co);
                    }
                }
                isLoaded = true;
            } catch (WKException e) {
                return false;
            } finally {
                mReadWriteLock.writeLock().unlock();
            }
        }
        return true;
    }

    /**
     * Loads only while mConf is empty. If the database holds no "conversation" settings, mConf
     * stays empty and every later getConf call queries again. The emptiness check runs before the
     * lock is taken.
     */
    private void loadConf() {
        if (mConf.isEmpty()) {
            try {
                mReadWriteLock.writeLock().lock();
                List<WKConfEntry> vals = WKConfDB.queryByType("conversation");
                if (vals != null) {
                    for (WKConfEntry entry : vals) {
                        mConf.put(entry.name, Utils.toInt(entry.value));
                    }
                }
            } finally {
                mReadWriteLock.writeLock().unlock();
            }
        }
    }

    /**
     * Loads settings on demand, then reads the mapped Integer under the read lock and converts it
     * with Utils.intValue.
     */
    public int getConf(String name) {
        loadConf();
        try {
            mReadWriteLock.readLock().lock();
            return com.alibaba.wukong.utils.Utils.intValue(mConf.get(name));
        } finally {
            mReadWriteLock.readLock().unlock();
        }
    }

    /**
     * Returns ITEM_ADDED when the cid was found neither in memory nor in the database and the
     * insert succeeded. It returns ITEM_UPDATED when an existing row was updated. It returns
     * OPERATION_FAILED on a failed load, a null argument or a database write that reports zero or
     * fewer rows; in those cases memory is left as it was. For example, merging an unknown visible
     * cid inserts it, caches it and posts onAdded. Merging a known cid posts no event.
     */
    public int merge(ConversationImpl conversation) {
        int result = OPERATION_FAILED;
        if (!loadintoMemory()) {
            return result;
        }

        if (conversation == null) {
            TraceUtil.logError(TRACE_TAG, "[CACHE] merge, param conv null");
            return result;
        }

        TraceWrapper trace = null;
        try {
            mReadWriteLock.writeLock().lock();
            trace = TraceUtil.startTrace(TRACE_TAG);
            trace.info("[CACHE] merge, cid=" + conversation.mCid);

            // Falls back to the database on a memory miss, so a row present only on disk takes the
            // update path, not the insert path.
            ConversationImpl exist = checkAndGetConversation(conversation.mCid);
            if (exist == null) {
                long ret = mConversationDB.insert(conversation);
                if (ret <= 0) {
                    trace.error("[CACHE] insert conv err " + ret);
                    return result;
                }
                exist = conversation;
                result = ITEM_ADDED;
            } else {
                long ret = mConversationDB.update(conversation);
                if (ret <= 0) {
                    trace.error("[CACHE] update conv err " + ret);
                    return result;
                }
                // The cached instance is kept and filled in place through copyFrom, so references
                // already handed out see the new fields.
                conversation.copyLocalAttribute(exist);
                exist.copyFrom(conversation);
                // Removing the cid before addIntoMemory re-files the object under its possibly
                // changed status, so it cannot stay in both maps.
                removeFromCache(conversation.mCid);
                result = ITEM_UPDATED;
            }
            // Runs on both the insert and the update path; its return value does not affect the
            // result.
            mConversationDB.mergeLastMessage(conversation.mCid,
                    conversation.mLastMessage);
            addIntoMemory(exist);
            // Only new visible conversations raise an event here; updates to existing ones post
            // none.
            if (ConversationImpl.isVisible(exist) && result == ITEM_ADDED) {
                ConversationEventPoster.onAdded(exist);
            }
            return result;
        } finally {
            mReadWriteLock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Returns the new visible conversations, or null on a failed load, empty input or a failed
     * database write. Existing conversations are updated in place and left out of the result. A
     * conversation that is new but not visible is cached without being returned or announced.
     */
    public ArrayList<ConversationImpl> bulkMerge(
            List<ConversationImpl> conversations) {
        ArrayList<ConversationImpl> added = null;
        if (!loadintoMemory()) {
            return added;
        }
        if (conversations == null || conversations.isEmpty()) {
            TraceUtil.logError(TRACE_TAG, "[CACHE] bmerge, param convs null");
            return added;
        }

        TraceWrapper trace = null;
        try {
            mReadWriteLock.writeLock().lock();
            trace = TraceUtil.startTrace(TRACE_TAG);
            trace.info("[CACHE] bmerge, sz=" + conversations.size());
            // The whole batch goes to the database before memory is touched; a zero result leaves
            // the cache unchanged and returns null.
            if (mConversationDB.bulkMerge(conversations) == 0) {
                trace.error("[CACHE] bmerge err");
                return added;
            }

            added = new ArrayList<ConversationImpl>(conversations.size());
            for (ConversationImpl conversation : conversations) {
                // Only memory is checked here. A conversation that exists on disk but is not
                // cached counts as added and appears in the returned list.
                ConversationImpl exist = getFromCache(conversation.mCid);
                if (exist != null) {
                    conversation.copyLocalAttribute(exist);
                    exist.copyFrom(conversation);
                    removeFromCache(conversation.mCid);
                    addIntoMemory(exist);
                } else {
                    addIntoMemory(conversation);
                    if (ConversationImpl.isVisible(conversation)) {
                        added.add(conversation);
                    }
                }
            }
            // Last messages are written only for the conversations in the added list.
            mConversationDB.bulkMergeLastMessage(added);
            // Posted even when the added list is empty.
            ConversationEventPoster
                    .onAdded(new ArrayList<Conversation>(added));
        } finally {
            mReadWriteLock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
        return added;
    }

    /**
     * Merges the batch into memory and returns the child conversations it contains. Only those
     * children are written to the database, through saveConversations2DB with a typeMask of 0,
     * which writes no loaded-count setting. Returns null on a failed load or empty input.
     */
    public ArrayList<ConversationImpl> bulkMergeAndGetChildren(
            List<ConversationImpl> conversations) {
        ArrayList<ConversationImpl> retList = null;
        if (!loadintoMemory()) {
            return retList;
        }
        if (conversations == null || conversations.isEmpty()) {
            TraceUtil.logError(TRACE_TAG, "[CACHE] bmerge getChildren, param convs null");
            return retList;
        }

        TraceWrapper trace = null;
        try {
            mReadWriteLock.writeLock().lock();
            trace = TraceUtil.startTrace(TRACE_TAG);
            trace.info("[CACHE] bmerge getChildren, sz=" + conversations.size());
            retList = new ArrayList<ConversationImpl>(conversations.size());
            for (ConversationImpl conversation : conversations) {
                ConversationImpl exist = getFromCache(conversation.mCid);
                if (exist != null) {
                    conversation.copyLocalAttribute(exist);
                    exist.copyFrom(conversation);
                    removeFromCache(conversation.mCid);
                    // From here on the loop works with the cached instance, so both the map and
                    // the returned list hold the shared object.
                    conversation = exist;
                }
                addIntoMemory(conversation);
                if (ConversationImpl.isChildConversation(conversation)) {
                    retList.add(conversation);
                }
            }
            // Writes rows and last messages for the children only; non-child entries of the batch
            // change in memory here.
            saveConversations2DB(retList, 0, 0);
            trace.info("[CACHE] children sz=" + retList.size());
        } finally {
            mReadWriteLock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
        return retList;
    }

    /**
     * Merges the batch into memory, splits it into roots and non-roots, and fills empty parent
     * last messages from the newest child message. It then writes every entry in one bulk call and
     * returns only the roots. typeMask and newCount pass through to saveConversations2DB, which
     * may record newCount as a setting. Returns null on a failed load or empty input.
     */
    public ArrayList<ConversationImpl> bulkMergeAndGet(
            List<ConversationImpl> conversations, final int typeMask,
            final int newCount) {
        ArrayList<ConversationImpl> rootList = null;
        if (!loadintoMemory()) {
            return rootList;
        }
        if (conversations == null || conversations.isEmpty()) {
            TraceUtil.logError(TRACE_TAG, "[CACHE] bmerge get, param convs null");
            return rootList;
        }

        TraceWrapper trace = null;
        try {
            mReadWriteLock.writeLock().lock();
            trace = TraceUtil.startTrace(TRACE_TAG);
            trace.info("[CACHE] bmerge get, sz=" + conversations.size());
            // Maps each parent id to the newest last message seen among that parent's non-root
            // conversations in this batch.
            Map<String, MessageImpl> lastChild = new HashMap<String, MessageImpl>();
            final ArrayList<ConversationImpl> allList = new ArrayList<ConversationImpl>(
                    conversations.size());
            rootList = new ArrayList<ConversationImpl>();
            for (ConversationImpl conversation : conversations) {
                ConversationImpl exist = getFromCache(conversation.mCid);
                if (exist != null) {
                    conversation.copyLocalAttribute(exist);
                    exist.copyFrom(conversation);
                    removeFromCache(conversation.mCid);
                    conversation = exist;
                }
                addIntoMemory(conversation);
                if (ConversationImpl.isRootConversation(conversation)) {
                    rootList.add(conversation);
                } else {
                    allList.add(conversation);
                    Message newLast = conversation.mLastMessage;
                    Message lastMsg = lastChild.get(conversation.mParentId);
                    // A message replaces the stored one only when compareTo ranks it above it. For
                    // example, children with messages created at 5 and at 9 under parent P leave
                    // the message created at 9 in lastChild under P.
                    if (newLast != null
                            && (lastMsg == null || newLast.compareTo(lastMsg) > 0)) {
                        lastChild.put(conversation.mParentId,
                                (MessageImpl) newLast);
                    }
                }
            }

            // Roots are appended after the non-roots, so the database write receives children
            // first and roots last.
            allList.addAll(rootList);
            // Runs before the database write, so a parent that is part of this batch is saved with
            // the message filled in from its child.
            fillLastMessageFromChild(lastChild);
            // The database write runs under the write lock, so a later update finds the rows.
            saveConversations2DB(allList, typeMask, newCount);

            trace.info("[CACHE] root sz=" + rootList.size() + ", all sz="
                    + allList.size());
        } finally {
            mReadWriteLock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
        return rootList;
    }

    /**
     * Gives a parent a last message only when its isParent flag is set and it has none yet;
     * existing parent messages are left alone. The parent receives a fork of the child message,
     * and its mLastModify is set to that message's creation time. Parents are found through
     * checkAndGetConversation, so a parent absent from memory is loaded from the database and
     * cached. Only memory is changed here.
     */
    private void fillLastMessageFromChild(Map<String, MessageImpl> lastChild) {
        if (lastChild != null) {
            for (Map.Entry<String, MessageImpl> entry : lastChild.entrySet()) {
                ConversationImpl parent = checkAndGetConversation(entry.getKey());
                if (parent != null && parent.isParent()
                        && parent.mLastMessage == null) {
                    MessageImpl childMsg = entry.getValue();
                    if (childMsg != null) {
                        parent.mLastMessage = MessageConverter.forkChildMsg(childMsg, parent);
                        parent.mLastModify = childMsg.createdAt();
                    }
                }
            }
        }
    }

    /**
     * Last messages are inserted, and the loaded count recorded, only when the bulk merge reports
     * affected rows. A typeMask of 2 stores newCount under "group_conversation_loaded" and 3
     * stores it under "conversation_loaded". Any other mask, such as the 0 passed for children,
     * records nothing. A null list does nothing.
     */
    private void saveConversations2DB(List<ConversationImpl> conversations,
            final int typeMask, final int newCount) {
        if (conversations != null) {
            if (mConversationDB.bulkMerge(conversations) > 0) {
                insertLastMessages(conversations);
                if (typeMask == 2) {
                    WKConfDB.merge("group_conversation_loaded", Integer
                            .toString(newCount), "conversation");
                } else if (typeMask == 3) {
                    WKConfDB.merge("conversation_loaded", Integer
                            .toString(newCount), "conversation");
                }
                TraceUtil.logInfo(TRACE_TAG, "[CACHE] bmerge db succ");
            } else {
                TraceUtil.logError(TRACE_TAG, "[CACHE] bmerge err");
            }
        }
    }

    /**
     * Deletes the row first; a delete reporting zero rows returns false with memory unchanged. It
     * returns true once the delete succeeded, whether or not a cached object was found. Empty cids
     * and failed loads return false.
     */
    public boolean remove(String cid) {
        if (TextUtils.isEmpty(cid) || !loadintoMemory()) {
            return false;
        }

        try {
            mReadWriteLock.writeLock().lock();
            int ret = mConversationDB.delete(cid);
            if (ret == 0) {
                TraceUtil.logError(TRACE_TAG, "[CACHE] del conv err");
                return false;
            }
            ConversationImpl co = checkAndGetConversation(cid);
            if (co != null) {
                // The object is marked QUIT before the event, so listeners that still hold it see
                // the final status.
                co.mStatus = Conversation.ConversationStatus.QUIT;
                removeFromCache(cid);
                ConversationEventPoster.onRemoved(co);
                // The child is already out of the maps, so the forced parent rescan no longer
                // counts its message.
                updateParentLastMsg(co, null, true, true);
            }
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
        return true;
    }

    /**
     * Handles each cid on its own and skips unknown cids and failed writes. A NORMAL conversation
     * is set to HIDE and moved to the hidden map. An invalid one is deleted and dropped from
     * memory. Any other status is left unchanged but still reported as removed. Returns true
     * whenever the maps were loaded and at least one cid was given, even if every cid failed.
     */
    public boolean hideConversations(String... cids) {
        if (null == cids || 0 == cids.length) {
            return false;
        }

        if (!loadintoMemory()) {
            return false;
        }

        TraceWrapper trace = null;
        try {
            mReadWriteLock.writeLock().lock();
            trace = TraceUtil.startTrace(TRACE_TAG);
            trace.info("[CACHE] hide conv, sz=" + cids.length);
            int ret;
            ArrayList<Conversation> list = new ArrayList<Conversation>();
            for (String cid : cids) {
                ConversationImpl co = checkAndGetConversation(cid);
                if (co == null) {
                    trace.error("[CACHE] param conv null, cid=" + cid);
                    continue;
                }
                Conversation.ConversationStatus status = co.mStatus;
                if (status == Conversation.ConversationStatus.NORMAL) {
                    ContentValues values = new ContentValues();
                    values.put("status", Conversation.ConversationStatus.HIDE.typeValue());
                    ret = mConversationDB.update(cid, values);
                    if (ret == 0) {
                        trace.error("[CACHE] update conv status err " + ret);
                        continue;
                    }

                    co.mStatus = Conversation.ConversationStatus.HIDE;
                    mVisibleMemoryMap.remove(cid);
                    mHideMemoryMap.put(cid, co);
                    // Runs after the child has left the visible map, so the forced parent rescan
                    // ignores its message.
                    updateParentLastMsg(co, null, true, true);
                } else if (ConversationImpl.isInvalid(co)) {
                    ret = mConversationDB.delete(cid);
                    if (ret == 0) {
                        trace.error("[CACHE] del conv err " + ret);
                        continue;
                    }
                    co.mStatus = Conversation.ConversationStatus.QUIT;
                    removeFromCache(cid);
                }
                // Reached for NORMAL, invalid and every other status, except where a database
                // write failed.
                list.add(co);
            }
            // Posted once for the whole batch, even when the list is empty.
            ConversationEventPoster.onRemoved(list);
            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Writes the status column first and returns false if the conversation is missing or the write
     * reports no rows. The in-memory status is then compared with the new one, so a repeated
     * status still rewrites the column. A visible conversation that becomes hidden moves to the
     * hidden map and raises onRemoved. One that stays visible raises onStatusChanged. A
     * non-visible conversation that becomes visible moves to the visible map and raises onAdded.
     */
    public boolean updateStatus(String cid, Conversation.ConversationStatus status) {
        if (status == null) {
            TraceUtil.logError(TRACE_TAG, "[CACHE] update status, param status null");
            return false;
        }

        if (!loadintoMemory()) {
            return false;
        }

        try {
            mReadWriteLock.writeLock().lock();
            // innerUpdateColumn is used because the write lock is already held; it does not lock
            // again.
            ConversationImpl co = innerUpdateColumn(cid, "status", status
                    .typeValue());
            if (co == null) {
                return false;
            }

            if (co.status() == status) {
                return true;
            }
            // A visible conversation moved to a status that is neither visible nor hidden only has
            // its field set and stays in the visible map.
            if (ConversationImpl.isVisible(co)) {
                co.mStatus = status;
                if (ConversationImpl.isHide(co)) {
                    mVisibleMemoryMap.remove(cid);
                    mHideMemoryMap.put(cid, co);
                    ConversationEventPoster.onRemoved(co);
                    updateParentLastMsg(co, null, true, true);
                } else if (ConversationImpl.isVisible(co)) {
                    ConversationEventPoster.onStatusChanged(co);
                }
            } else {
                co.mStatus = status;
                if (ConversationImpl.isVisible(co)) {
                    mHideMemoryMap.remove(cid);
                    mVisibleMemoryMap.put(cid, co);
                    ConversationEventPoster.onAdded(co);
                    updateParentLastMsg(co, null, true, true);
                }
            }
            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Counts of zero or less are rejected before any write. When the cached count already matches,
     * the method returns true with no event and keeps the member list. Otherwise the cached member
     * list is dropped only if stored member rows were actually deleted.
     */
    public boolean updateMemberCount(String cid, int memberCount) {
        if (memberCount <= 0) {
            return false;
        }

        ConversationImpl co = updateInt(cid, "memberCount", memberCount);
        if (co == null) {
            return false;
        }

        if (co.mTotalMemberCount == memberCount) {
            return true;
        }
        co.mTotalMemberCount = memberCount;
        if (ConversationImpl.isVisible(co)) {
            ConversationEventPoster.onMemberCountChanged(co);
        }
        if (mConversationDB.deleteMembers(cid) > 0) {
            co.mMembers = null;
        }
        return true;
    }

    /**
     * Applies several last messages under one write lock and posts batched events in place of one
     * event per conversation. Unknown cids are skipped. updateLastMessage takes the lock again,
     * which works because ReentrantReadWriteLock lets the write-lock holder lock again.
     */
    public void bulkUpdateLastMessage(Map<String, MessageImpl> lastMsgs) {
        if (lastMsgs == null || lastMsgs.isEmpty()) {
            return;
        }

        if (!loadintoMemory()) {
            return;
        }

        try {
            mReadWriteLock.writeLock().lock();
            ArrayList<Conversation> updateCoList = new ArrayList<Conversation>();
            ArrayList<Conversation> addCoList = new ArrayList<Conversation>();
            for (Map.Entry<String, MessageImpl> entry : lastMsgs.entrySet()) {
                String cid = entry.getKey();
                ConversationImpl co = checkAndGetConversation(cid);
                if (co == null) {
                    continue;
                }
                // Collected before the message is applied, and announced as added whether or not
                // the message is accepted.
                if (!ConversationImpl.isVisible(co)) {
                    addCoList.add(co);
                }
                // notify is false so innerUpdateLastMsg posts no single event; messages older than
                // the current one are rejected.
                if (updateLastMessage(cid, entry.getValue(), false, false)
                        && ConversationImpl.isVisible(co)) {
                    updateCoList.add(co);
                }
            }
            if (!addCoList.isEmpty()) {
                ConversationEventPoster.onAdded(addCoList);
            }
            if (!updateCoList.isEmpty()) {
                ConversationEventPoster.onLatestMessageChanged(updateCoList);
            }

        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Skips the time check: a null message deletes the stored last message, and the parent is
     * recomputed from a scan of its visible children.
     */
    public boolean forceUpdateLastMessage(String cid, MessageImpl message) {
        if (!loadintoMemory()) {
            return false;
        }

        try {
            mReadWriteLock.writeLock().lock();
            return updateLastMessage(cid, message, true, true);
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Non-forced and with events: a message older than the current one is rejected.
     */
    public boolean updateLastMessage(String cid, MessageImpl message) {
        return updateLastMessage(cid, message, false, true);
    }

    /**
     * Updates the child first; the parent is updated only when the child accepted the message.
     * Returns false on a failed load, an unknown cid or a rejected message.
     */
    public boolean updateLastMessage(String cid, MessageImpl message,
            boolean isForce, boolean notify) {
        if (!loadintoMemory()) {
            return false;
        }

        TraceWrapper trace = null;
        try {
            mReadWriteLock.writeLock().lock();
            trace = TraceUtil.startTrace(TRACE_TAG);
            trace.info("[CACHE] update last msg, cid=" + cid);
            ConversationImpl co = checkAndGetConversation(cid);
            if (co == null) {
                trace.error("[CACHE] param conv null");
                return false;
            }
            boolean ret = innerUpdateLastMsg(co, message, isForce, notify);
            if (ret) {
                updateParentLastMsg(co, message, isForce, notify);
            } else {
                trace.error("[CACHE] update last msg err");
            }
            return ret;
        } finally {
            mReadWriteLock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * The caller must hold the write lock. In forced mode the message, or its absence, is written
     * without a time check and mLastModify is left alone. In normal mode a null message is
     * rejected. The stored message and mLastModify change in memory only after the database steps
     * succeed.
     */
    private boolean innerUpdateLastMsg(ConversationImpl co, MessageImpl message,
            boolean force, boolean notify) {
        if (co == null) {
            return false;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace(TRACE_TAG);
            if (force) {
                final long ret;
                if (message == null) {
                    ret = mConversationDB.deleteLastMessage(co.mCid);
                } else {
                    ret = mConversationDB.mergeLastMessage(co.mCid, message);
                }
                if (ret <= 0) {
                    return false;
                }
            } else {
                if (message == null) {
                    trace.error("msg is null");
                    return false;
                }
                long newCreatedAt = message.createdAt();
                Message oldLastMessage = co.mLastMessage;
                // Accepted when there is no old message, the new one was created strictly later,
                // or it equals the old one. For example, with an old createdAt of 100, a message
                // at 90 returns false and one at 120 is stored.
                if (oldLastMessage == null
                        || newCreatedAt > oldLastMessage.createdAt()
                        || oldLastMessage.equals(message)) {
                    if (mConversationDB.mergeLastMessage(co.mCid, message) <= 0) {
                        return false;
                    }
                    // Silent messages replace the last message without moving lastModify. A failed
                    // lastModify write does not fail the method; it only leaves mLastModify
                    // unchanged.
                    if (message.messageType() != Message.MessageType.SILENT) {
                        ContentValues values = new ContentValues();
                        values.put("lastModify", newCreatedAt);
                        if (mConversationDB.update(co.mCid, values) > 0) {
                            co.mLastModify = newCreatedAt;
                        }
                    }
                } else {
                    trace.error("[CACHE] not last msg: "
                            + oldLastMessage.createdAt() + "->"
                            + newCreatedAt);
                    return false;
                }
            }

            co.mLastMessage = message;
            if (notify && ConversationImpl.isVisible(co)) {
                ConversationEventPoster.onLatestMessageChanged(co);
            }
            return true;
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Does nothing unless the conversation is a child and its parent can be found. The parent's
     * return value is ignored, so a rejected parent update leaves the child update standing.
     */
    private void updateParentLastMsg(ConversationImpl child, MessageImpl msg,
            boolean isForce, boolean notify) {
        if (ConversationImpl.isChildConversation(child)) {
            ConversationImpl parent = checkAndGetConversation(child
                    .getParentId());
            if (parent != null) {
                MessageImpl parentMsg;
                // Forced mode rebuilds the parent message from scratch. It keeps the last message
                // of the visible child of that parent that compareTo ranks highest. For example,
                // visible children holding messages created at 3 and at 7 normally yield a fork of
                // the one at 7.
                if (isForce) {
                    Message lastMsg = null;
                    String parentId = parent.mCid;
                    Collection<ConversationImpl> conversations = mVisibleMemoryMap
                            .values();
                    for (ConversationImpl co : conversations) {
                        if (ConversationImpl.isChildConversation(co)
                                && parentId.equals(co.mParentId)
                                && (lastMsg == null || lastMsg
                                        .compareTo(co.latestMessage()) < 0)) {
                            lastMsg = co.mLastMessage;
                        }
                    }
                    parentMsg = MessageConverter.forkChildMsg(
                            (MessageImpl) lastMsg, parent);
                } else {
                    // Normal mode forks the child's new message; innerUpdateLastMsg then applies
                    // the usual time check to the parent.
                    parentMsg = MessageConverter.forkChildMsg(msg, parent);
                }
                innerUpdateLastMsg(parent, parentMsg, isForce, notify);
            }
        }
    }

    /**
     * updateString writes the column and returns the cached object, or null when the conversation
     * is missing or the write reports no rows. The field and event change only when the title
     * differs. A null title is stored as "" but kept as null in memory.
     */
    public boolean updateTitle(String cid, String newTitle) {
        ConversationImpl co = updateString(cid, "title", newTitle);
        if (co == null) {
            return false;
        }

        if (!TextUtils.equals(co.mTitle, newTitle)) {
            co.mTitle = newTitle;
            if (ConversationImpl.isVisible(co)) {
                ConversationEventPoster.onTitleChanged(co);
            }
        }
        return true;
    }

    /**
     * Files the object under its current visibility without removing it from the other map;
     * callers re-filing an object call removeFromCache first. Null objects and empty cids are
     * ignored.
     */
    private void addIntoMemory(ConversationImpl co) {
        if (co == null || TextUtils.isEmpty(co.mCid)) {
            return;
        }
        if (ConversationImpl.isVisible(co)) {
            mVisibleMemoryMap.put(co.mCid, co);
        } else {
            mHideMemoryMap.put(co.mCid, co);
        }
    }

    /**
     * Same write-then-compare pattern as updateTitle, for the icon column.
     */
    public boolean updateIcon(String cid, String icon) {
        ConversationImpl co = updateString(cid, "icon", icon);
        if (co == null) {
            return false;
        }

        if (!TextUtils.equals(co.mIcon, icon)) {
            co.mIcon = icon;
            if (ConversationImpl.isVisible(co)) {
                ConversationEventPoster.onIconChanged(co);
            }
        }
        return true;
    }

    /**
     * Stored as 1 or 0 in the isNotification column; the event is posted only when the flag really
     * changes.
     */
    public boolean updateNotification(String cid, boolean enable) {
        ConversationImpl co = updateInt(cid, "isNotification", enable ? 1 : 0);
        if (co == null) {
            return false;
        }

        if (co.mIsNotification != enable) {
            co.mIsNotification = enable;
            if (ConversationImpl.isVisible(co)) {
                ConversationEventPoster.onNotificationChanged(co);
            }
        }
        return true;
    }

    /**
     * Same write-then-compare pattern for the notification sound; null is stored as "".
     */
    public boolean updateNotificationSound(String cid, String sound) {
        ConversationImpl co = updateString(cid, "notificationSound", sound);
        if (co == null) {
            return false;
        }

        if (!TextUtils.equals(co.mNotificationSound, sound)) {
            co.mNotificationSound = sound;
            if (ConversationImpl.isVisible(co)) {
                ConversationEventPoster.onNotificationSoundChanged(co);
            }
        }
        return true;
    }

    /**
     * Zeroes all given cids in one database update and touches memory only if that update reports
     * rows. Each child's former unread count is summed per parent and taken off the parent
     * afterwards. For example, children with 3 and 2 unread under parent P lower P by 5, floored
     * at 0. Unknown cids are skipped.
     */
    public boolean resetUnreadCount(String... cids) {
        if (null == cids || 0 == cids.length) {
            return false;
        }

        if (!loadintoMemory()) {
            return false;
        }

        try {
            mReadWriteLock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("unreadCount", 0);
            int ret = mConversationDB.update(cids, values);
            if (ret > 0) {
                Map<String, AtomicInteger> parentMap = new HashMap<String, AtomicInteger>();
                ArrayList<Conversation> changeList = new ArrayList<Conversation>();
                for (String cid : cids) {
                    ConversationImpl co = checkAndGetConversation(cid);
                    if (co != null) {
                        if (ConversationImpl.isChildConversation(co)) {
                            String parentId = co.mParentId;
                            AtomicInteger parentDelta = parentMap
                                    .get(parentId);
                            if (parentDelta == null) {
                                parentDelta = new AtomicInteger();
                                parentMap.put(parentId, parentDelta);
                            }
                            // AtomicInteger serves only as a mutable counter inside the map; all
                            // of this runs under the write lock.
                            parentDelta.addAndGet(-co.mUnreadCount);
                        }
                        co.mUnreadCount = 0;
                        if (ConversationImpl.isVisible(co)) {
                            changeList.add(co);
                        }
                    }
                }
                // Includes every found visible conversation, even one whose count was already
                // zero.
                ConversationEventPoster.onUnreadCountChanged(changeList);

                for (Map.Entry<String, AtomicInteger> entry : parentMap
                        .entrySet()) {
                    ConversationImpl parent = checkAndGetConversation(entry.getKey());
                    // A parent that cannot be found gives null here, and innerIncreaseUnreadCount
                    // then returns false without writing.
                    innerIncreaseUnreadCount(parent, entry.getValue().intValue());
                }
                return true;
            } else {
                return false;
            }
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * A zero delta returns true without loading. A negative delta lowers the count, floored at 0.
     * The parent gets the same delta only if the child update succeeded. For example, a child with
     * 2 unread and a delta of -5 ends at 0, and its parent is still lowered by 5.
     */
    public boolean increaseUnreadCount(String cid, int delta) {
        if (delta == 0) {
            return true;
        }
        if (!loadintoMemory()) {
            return false;
        }

        try {
            mReadWriteLock.writeLock().lock();
            ConversationImpl co = checkAndGetConversation(cid);
            if (innerIncreaseUnreadCount(co, delta)) {
                if (ConversationImpl.isChildConversation(co)) {
                    ConversationImpl parent = checkAndGetConversation(co.mParentId);
                    innerIncreaseUnreadCount(parent, delta);
                }
                return true;
            }
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
        return false;
    }

    /**
     * Clamps the result at 0; for example, 4 unread with a delta of -6 stores 0. The cached count
     * and event change only after the row update reports rows. A null conversation returns false.
     */
    private boolean innerIncreaseUnreadCount(ConversationImpl co, int delta) {
        if (co != null) {
            int newUnreadCount = co.mUnreadCount + delta;
            if (newUnreadCount < 0) {
                newUnreadCount = 0;
            }
            ContentValues values = new ContentValues();
            values.put("unreadCount", newUnreadCount);
            int ret = mConversationDB.update(co.mCid, values);
            if (ret > 0) {
                co.mUnreadCount = newUnreadCount;
                if (ConversationImpl.isVisible(co)) {
                    ConversationEventPoster.onUnreadCountChanged(co);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same write-then-compare pattern for the draft; a null draft is stored as "" but kept as null
     * in memory.
     */
    public boolean updateDraft(String cid, String draft) {
        ConversationImpl co = updateString(cid, "draftContent", draft);
        if (co == null) {
            return false;
        }

        if (!TextUtils.equals(co.mDraftText, draft)) {
            co.mDraftText = draft;
            if (ConversationImpl.isVisible(co)) {
                ConversationEventPoster.onDraftChanged(co);
            }
        }
        return true;
    }

    /**
     * Returns root conversations from the visible map in the sort order of Conversation's natural
     * ordering. The list is cut to count before roots are filtered, so fewer than count roots can
     * come back. For example, a count of 10 whose first 10 sorted entries hold 3 children returns
     * 7. A negative count makes subList throw IndexOutOfBoundsException.
     */
    public List<Conversation> queryConversations(int count) {
        if (!loadintoMemory()) {
            return null;
        }
        TraceWrapper trace = null;
        try {
            mReadWriteLock.readLock().lock();
            trace = TraceUtil.startTrace(TRACE_TAG);

            // sort
            ArrayList<Conversation> ret = new ArrayList<Conversation>(
                    mVisibleMemoryMap.values());
            // The sort runs on a fresh copy of the map values, so the shared map is never
            // reordered.
            Collections.sort(ret);
            trace.info("[CACHE] get convs sz=" + ret.size());

            if (count < ret.size()) {
                return filterConversation(ret.subList(0, count));
            }
            return filterConversation(ret);
        } finally {
            mReadWriteLock.readLock().unlock();
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Collects root conversations of type 2 from both the visible and the hidden map, unsorted.
     * Their order follows ConcurrentHashMap iteration, visible first. The result is cut to count
     * as a subList view of the new list.
     */
    public List<Conversation> queryGroupConversations(int count) {
        if (!loadintoMemory()) {
            return null;
        }
        TraceWrapper trace = null;
        try {
            mReadWriteLock.readLock().lock();
            trace = TraceUtil.startTrace(TRACE_TAG);

            // filter
            List<Conversation> groupList = new ArrayList<Conversation>();
            Collection<ConversationImpl> conversations = mVisibleMemoryMap
                    .values();
            for (ConversationImpl co : conversations) {
                if (co.mConversationType == 2
                        && ConversationImpl.isRootConversation(co)) {
                    groupList.add(co);
                }
            }
            Collection<ConversationImpl> hides = mHideMemoryMap.values();
            for (ConversationImpl co : hides) {
                if (co.mConversationType == 2
                        && ConversationImpl.isRootConversation(co)) {
                    groupList.add(co);
                }
            }

            trace.info("[CACHE] get gp convs sz=" + groupList.size());

            if (count < groupList.size()) {
                return groupList.subList(0, count);
            }
            return groupList;
        } finally {
            mReadWriteLock.readLock().unlock();
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Lists the visible children whose parent id equals cid, unsorted. Returns null on an empty
     * cid or a failed load.
     */
    public List<Conversation> queryChildren(String cid) {
        List<Conversation> retList = null;
        if (TextUtils.isEmpty(cid) || !loadintoMemory()) {
            return retList;
        }

        TraceWrapper trace = null;
        try {
            mReadWriteLock.readLock().lock();
            trace = TraceUtil.startTrace(TRACE_TAG);
            retList = new ArrayList<Conversation>();
            Collection<ConversationImpl> conversations = mVisibleMemoryMap
                    .values();
            for (ConversationImpl co : conversations) {
                if (ConversationImpl.isChildConversation(co)
                        && cid.equals(co.mParentId)) {
                    retList.add(co);
                }
            }
            trace.info("[CACHE] getChildren sz=" + retList.size());
        } finally {
            mReadWriteLock.readLock().unlock();
            TraceUtil.endTrace(trace);
        }
        return retList;
    }

    /**
     * Keeps only root conversations and preserves their order; a null list gives null.
     */
    private List<Conversation> filterConversation(List<Conversation> list) {
        if (list == null) {
            return null;
        }

        List<Conversation> ret = new ArrayList<Conversation>();
        for (Conversation co : list) {
            if (ConversationImpl.isRootConversation(co)) {
                ret.add(co);
            }
        }
        return ret;
    }

    /**
     * Reads memory only, without loading or falling back to the database; it returns null for
     * anything not yet cached.
     */
    public ConversationImpl queryByCidInMemory(String cid) {
        try {
            mReadWriteLock.readLock().lock();
            return getFromCache(cid);
        } finally {
            mReadWriteLock.readLock().unlock();
        }
    }

    /**
     * Loads if needed and falls back to the database on a miss. For a child it also attaches the
     * parent object, found the same way, to mParentConversation.
     */
    public ConversationImpl queryByCid(String cid) {
        ConversationImpl co;
        if (!loadintoMemory()) {
            return null;
        }
        try {
            mReadWriteLock.readLock().lock();
            co = checkAndGetConversation(cid);
            if (ConversationImpl.isChildConversation(co)) {
                co.mParentConversation = checkAndGetConversation(co.getParentId());
            }
        } finally {
            mReadWriteLock.readLock().unlock();
        }
        return co;

    }

    /**
     * Empties the shared maps and mConf and resets both flags, so the next call reloads everything
     * from the database. No database row is touched.
     */
    public void clear() {
        TraceWrapper trace = null;
        try {
            mReadWriteLock.writeLock().lock();
            trace = TraceUtil.startTrace(TRACE_TAG);
            mHasCached = false;
            mVisibleMemoryMap.clear();
            mHideMemoryMap.clear();
            mConf.clear();
            isLoaded = false;
            trace.info("[CACHE] clear convs");
        } finally {
            mReadWriteLock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Returns null on a failed load, "" when the conversation is unknown, and otherwise the cached
     * draft, which may be null.
     */
    public String queryDraft(String cid) {
        if (!loadintoMemory()) {
            return null;
        }
        try {
            mReadWriteLock.readLock().lock();
            ConversationImpl co = checkAndGetConversation(cid);
            if (co != null) {
                return co.mDraftText;
            }
        } finally {
            mReadWriteLock.readLock().unlock();
        }
        return "";
    }

    /**
     * Unlike most setters, this posts the event after every successful write, even when the flag
     * did not change.
     */
    public boolean updateAtStatus(String cid, boolean hasAt) {
        ConversationImpl co = updateInt(cid, "atStatus", hasAt ? 1 : 0);
        if (co == null) {
            return false;
        }

        co.mAtStatus = hasAt;
        if (ConversationImpl.isVisible(co)) {
            ConversationEventPoster.onAtMeStatusChanged(co);
        }
        return true;
    }

    /**
     * Boxes the value so innerUpdateColumn picks the Integer branch.
     */
    private ConversationImpl updateInt(String cid, String name, int val) {
        return updateColumn(cid, name, Integer.valueOf(val));
    }

    /**
     * Boxes the value so innerUpdateColumn picks the Long branch.
     */
    private ConversationImpl updateLong(String cid, String name, long val) {
        return updateColumn(cid, name, Long.valueOf(val));
    }

    /**
     * Maps a null value to "" before writing, so the column never receives null through this path.
     */
    private ConversationImpl updateString(String cid, String name, String val) {
        return updateColumn(cid, name, (val == null) ? "" : val);
    }

    /**
     * Loads if needed and runs the update under the write lock. It returns the cached object only
     * when the row update reported rows, and the caller then sets the matching field.
     */
    private ConversationImpl updateColumn(String cid, String name, Object val) {
        if (!loadintoMemory()) {
            return null;
        }
        try {
            mReadWriteLock.writeLock().lock();
            return innerUpdateColumn(cid, name, val);
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * The caller must hold the write lock. Only String, Integer and Long values are written; any
     * other type returns null without a write. Returns null when the conversation cannot be found
     * or the update reports zero rows.
     */
    private ConversationImpl innerUpdateColumn(String cid, String name,
            Object val) {
        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace(TRACE_TAG);
            trace.info("[CACHE] update conv " + name + ", cid=" + cid);
            final ConversationImpl co = checkAndGetConversation(cid);
            if (co == null) {
                return null;
            }
            ContentValues values = new ContentValues();
            if (val instanceof String) {
                values.put(name, (String) val);
            } else if (val instanceof Integer) {
                values.put(name, (Integer) val);
            } else if (val instanceof Long) {
                values.put(name, (Long) val);
            } else {
                return null;
            }
            final int ret = mConversationDB.update(cid, values);
            if (ret > 0) {
                return co;
            } else {
                trace.error("[CACHE] update conv " + name + " err, cid="
                        + cid);
                return null;
            }
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Tag, extension, private extension and authority changes are also posted for OFFLINE
     * conversations, not only for visible ones.
     */
    public boolean updateTag(String cid, long tag) {
        ConversationImpl co = updateLong(cid, "tag", tag);
        if (co == null) {
            return false;
        }

        if (co.mTag != tag) {
            co.mTag = tag;
            if (ConversationImpl.isVisible(co)
                    || co.status() == Conversation.ConversationStatus.OFFLINE) {
                ConversationEventPoster.onTagChanged(co);
            }
        }
        return true;
    }

    public boolean updateExtension(String cid, Map<String, String> extension) {
        ConversationImpl co = updateString(cid, "ext", Utils.toJson(extension));
        if (co == null) {
            return false;
        }

        // Counts as unchanged when both maps are null or Map.equals reports them equal; only then
        // are the field and event skipped.
        if (!((extension == null && co.mExtension == null) || (extension != null && extension
                .equals(co.mExtension)))) {
            co.mExtension = extension;
            if (ConversationImpl.isVisible(co) || co.status() == Conversation.ConversationStatus.OFFLINE) {
                ConversationEventPoster.onExtensionChanged(co);
            }
        }
        return true;
    }

    /**
     * Stores the map as JSON in the memberExt column, with the same change test and OFFLINE rule
     * as updateExtension.
     */
    public boolean updatePrivateExtension(String cid, Map<String, String> extension) {
        ConversationImpl co = updateString(cid, "memberExt", Utils.toJson(extension));
        if (co == null) {
            return false;
        }

        if (!((extension == null && co.mPrivateExtension == null) || (extension != null && extension
                .equals(co.mPrivateExtension)))) {
            co.mPrivateExtension = extension;
            if (ConversationImpl.isVisible(co) || co.status() == Conversation.ConversationStatus.OFFLINE) {
                ConversationEventPoster.onPrivateExtensionChanged(co);
            }
        }
        return true;
    }

    /**
     * Looks in memory first and then in the database, caching a found row in the map that matches
     * its visibility. An empty cid returns null, and a cid missing in both places logs an error
     * and returns null.
     */
    private ConversationImpl checkAndGetConversation(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return null;
        }

        ConversationImpl co = getFromCache(cid);
        if (co == null) {
            Log.v(TAG, "memory cache & db is out of sync");
            co = mConversationDB.queryByCid(cid);
            if (co != null) {
                addIntoMemory(co);
            } else {
                TraceUtil.logError(TRACE_TAG, "[CACHE] get local conv null");
            }
        }
        return co;
    }

    /**
     * Looks in the visible map first, then the hidden one. The null guard matters because
     * ConcurrentHashMap.get throws NullPointerException on a null key.
     */
    private ConversationImpl getFromCache(String cid) {
        if (cid == null) {
            return null;
        }
        ConversationImpl co = mVisibleMemoryMap.get(cid);
        if (co == null) {
            co = mHideMemoryMap.get(cid);
        }
        return co;
    }

    /**
     * Removes from both maps, so the caller does not need to know which one held the cid.
     */
    private void removeFromCache(String cid) {
        mVisibleMemoryMap.remove(cid);
        mHideMemoryMap.remove(cid);
    }

    /**
     * Stores the extras as JSON in the desc column and posts an event after every successful
     * write, changed or not.
     */
    public boolean updateLocalExtras(String cid,
            Map<String, String> extras) {
        ConversationImpl co = updateString(cid, "desc", Utils
                .toJson(extras));
        if (co == null) {
            return false;
        }

        co.mLocalExtras = extras;
        if (ConversationImpl.isVisible(co)) {
            ConversationEventPoster.onLocalExtrasChanged(co);
        }
        return true;
    }

    /**
     * Sums unread counts over visible conversations only, so hidden ones never count. Passing
     * false drops conversations whose notifications are off. Returns 0 on a failed load.
     */
    public int getTotalUnreadCount(boolean containNotificationOff) {
        int count = 0;
        if (!loadintoMemory()) {
            return count;
        }
        try {
            mReadWriteLock.readLock().lock();
            Collection<ConversationImpl> conversations = mVisibleMemoryMap
                    .values();
            if (containNotificationOff) {
                for (ConversationImpl co : conversations) {
                    count += co.mUnreadCount;
                }
            } else {
                for (ConversationImpl co : conversations) {
                    if (co.isNotificationEnabled()) {
                        count += co.mUnreadCount;
                    }
                }
            }
            return count;
        } finally {
            mReadWriteLock.readLock().unlock();
        }
    }

    /**
     * A top value equal to the cached one returns true without writing. Otherwise top and
     * lastModify, set to the current time, are written in one update, and memory changes only if
     * it reports rows.
     */
    public boolean updateTop(String cid, long top) {
        if (!loadintoMemory()) {
            return false;
        }

        try {
            mReadWriteLock.writeLock().lock();

            ConversationImpl co = checkAndGetConversation(cid);
            if (co == null) {
                return false;
            }
            if (co.mTop == top) {
                return true;
            }

            // update db and memory model together
            long currentTime = System.currentTimeMillis();
            // Both columns go in one ContentValues so a single update changes top and lastModify
            // together.
            ContentValues values = new ContentValues();
            values.put("top", top);
            values.put("lastModify", currentTime);
            final int ret = mConversationDB.update(cid, values);
            if (ret == 0) {
                return false;
            }
            co.mTop = top;
            co.mLastModify = currentTime;
            if (ConversationImpl.isVisible(co)) {
                ConversationEventPoster.onTopChanged(co);
            }

            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Takes no lock itself; saveConversations2DB calls it while holding the write lock. Null or
     * empty lists do nothing.
     */
    public void insertLastMessages(List<ConversationImpl> conversations) {
        if (conversations == null || conversations.isEmpty()) {
            return;
        }
        mConversationDB.bulkMergeLastMessage(conversations);
    }

    /**
     * Zeroes every row in one update. When that reports rows, every cached conversation is zeroed,
     * but only visible ones with a nonzero count are announced. A zero result leaves memory
     * unchanged yet still returns true.
     */
    public boolean resetAllUnreadCount() {
        if (!loadintoMemory()) {
            return false;
        }
        try {
            mReadWriteLock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("unreadCount", 0);
            int ret = mConversationDB.updateAll(values);
            if (ret != 0) {
                ArrayList<Conversation> convList = new ArrayList<Conversation>();
                Collection<ConversationImpl> visibleConvs = mVisibleMemoryMap
                        .values();
                for (ConversationImpl co : visibleConvs) {
                    if (co != null && co.mUnreadCount != 0) {
                        co.mUnreadCount = 0;
                        convList.add(co);
                    }
                }

                ConversationEventPoster.onUnreadCountChanged(convList);

                Collection<ConversationImpl> hideConvs = mHideMemoryMap
                        .values();
                for (ConversationImpl co : hideConvs) {
                    if (co != null && co.mUnreadCount != 0) {
                        co.mUnreadCount = 0;
                    }
                }
            }
            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * The flag is stored inside the extInfo JSON together with parentId and isParent, so the whole
     * JSON is rebuilt from cached values. An equal flag returns true without writing. A
     * JSONException returns false.
     */
    public boolean updateFlag(String cid, int flag) {
        if (!loadintoMemory()) {
            return false;
        }

        try {
            mReadWriteLock.writeLock().lock();
            ConversationImpl co = checkAndGetConversation(cid);
            if (co == null) {
                return false;
            }
            if (co.mFlag == flag) {
                return true;
            }
            try {
                ContentValues values = new ContentValues();
                JSONObject json = new JSONObject();
                // org.json removes the key when the value is null, so a conversation without a
                // parent id is written without parentId.
                json.put("parentId", co.mParentId);
                json.put("isParent", co.mIsParent ? 1 : 0);
                json.put("flag", flag);
                values.put("extInfo", json.toString());
                final int ret = mConversationDB.update(cid, values);
                if (ret <= 0) {
                    return false;
                }
                co.mFlag = flag;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Same write-then-compare pattern; the event also fires for OFFLINE conversations.
     */
    public boolean updateAuthority(String cid, int authority) {
        ConversationImpl co = updateInt(cid, "authority", authority);
        if (co == null) {
            return false;
        }

        if (co.mAuthority != authority) {
            co.mAuthority = authority;
            if (ConversationImpl.isVisible(co) || co.status() == Conversation.ConversationStatus.OFFLINE) {
                ConversationEventPoster.onAuthorityChanged(co);
            }
        }
        return true;
    }

    /**
     * Writes the member list first and replaces the cached list only when the write reports rows.
     * Returns false for a failed load, an unknown cid or a failed write.
     */
    public boolean updateMembers(String cid, List<MemberRole> members) {
        if (!loadintoMemory()) {
            return false;
        }
        try {
            mReadWriteLock.writeLock().lock();
            ConversationImpl co = checkAndGetConversation(cid);
            if (co != null) {
                int ret = mConversationDB.updateMembers(cid, members);
                if (ret <= 0) {
                    return false;
                }
                co.mMembers = members;
                return true;
            }
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
        return false;
    }

    /**
     * Same write-then-compare pattern for the member limit column.
     */
    public boolean updateMemberLimit(String cid, int memberLimit) {
        ConversationImpl co = updateInt(cid, "memberLimit", memberLimit);
        if (co == null) {
            return false;
        }

        if (co.mMemberLimit != memberLimit) {
            co.mMemberLimit = memberLimit;
            if (ConversationImpl.isVisible(co)) {
                ConversationEventPoster.onMemberLimitChanged(co);
            }
        }
        return true;
    }

    /**
     * The group level is stored in the category column; the event fires only on a change of a
     * visible conversation.
     */
    public boolean updateGroupLevel(String cid, int groupLevel) {
        ConversationImpl co = updateInt(cid, "category", groupLevel);
        if (co == null) {
            return false;
        }

        if (co.mGroupLevel != groupLevel) {
            co.mGroupLevel = groupLevel;
            if (ConversationImpl.isVisible(co)) {
                ConversationEventPoster.onGroupLevelChanged(co);
            }
        }
        return true;
    }

    /**
     * Writes the owner for all cids in one update, which succeeds if any row changed. It then sets
     * mOwnerId on every cid found in memory or on disk. No event is posted.
     */
    public boolean updateOwnerId(String[] cids, long ownerId) {
        if (null == cids || 0 == cids.length) {
            return false;
        }
        if (!loadintoMemory()) {
            return false;
        }

        try {
            mReadWriteLock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("ownerId", ownerId);
            int ret = mConversationDB.update(cids, values);
            if (ret <= 0) {
                return false;
            }
            for(String cid: cids) {
                ConversationImpl co = checkAndGetConversation(cid);
                if (co != null) {
                    co.mOwnerId = ownerId;
                }
            }
            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }
}
