/*
 * Keeps each conversation's messages in a database through MessageDs and mirrors a window of them
 * in memory, posting message and conversation events when they change. A static map gives every
 * conversation id one MessageListCache, shared by every MessageCache instance, which holds soft
 * references ordered from oldest to newest creation time plus a read-write lock. Most write paths
 * check their arguments, take that conversation's write lock, change the database first, and touch
 * the window and listeners only after the database reports success, then unlock in a finally
 * block. An empty window counts as not loaded: only getMessages turns an empty window into a
 * filled one, and the insert and update paths add to the window only when it already holds
 * something.
 */
package com.alibaba.wukong.im.message;

import android.content.ContentValues;
import android.text.TextUtils;

import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.WKException;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.utils.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public class MessageCache {

    /**
     * Static, so the lists and their locks outlive any single MessageCache and are shared by all
     * instances; entries are created lazily by getMessageListCache and dropped only by clear.
     */
    private static final ConcurrentHashMap<String, MessageListCache> mCacheMap = new ConcurrentHashMap<String, MessageListCache>();
    private MessageDs mMessageDB;

    public MessageCache() {
        mMessageDB = new MessageDs();
    }

    /**
     * Insert && notify
     *
     * @return return false if error happens. Else return true
     */
    public boolean insert(String cid, final MessageImpl messageCache) throws WKException {
        // Delegates with notification on, so hidden conversations are shown again and listeners
        // hear about the new message.
        return insert(cid, messageCache, true);
    }

    /**
     * Insert
     *
     * @param isNotify true for notify ui
     * @return return false if error happens. Else return true
     */
    public boolean insert(String cid, final MessageImpl messageCache, boolean isNotify) throws WKException {
        // Bad arguments are logged and reported as false rather than thrown; only a database
        // failure throws.
        if (TextUtils.isEmpty(cid) || messageCache == null) {
            TraceUtil.logError("[TAG] MsgCache", "[CACHE] insert, param err, cid=" + cid);
            return false;
        }
        TraceWrapper trace = null;
        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            trace = TraceUtil.startTrace("[TAG] MsgCache insert");
            trace.info("[CACHE] insert msg " + messageCache.mMid
                    + " cid=" + cid);

            cache.mLock.writeLock().lock();
            // check whether or not exist in cache
            int index = cache.indexOf(messageCache);
            // A message already in the window, found by creation time and mid, is rejected as a
            // duplicate before any database write.
            if (index != -1) {
                trace.error("[CACHE] msg exist err");
                return result;
            }
            // insert into DB
            long ret = 0;
            try {
                ret = mMessageDB.insert(cid, messageCache);
            } catch (WKException e) {
                // The database exception is logged and replaced by a WKException with a fixed
                // message; the finally block still releases the lock and ends the trace.
                trace.error("[CACHE] insert msg to db err: " + e.getMessage());
                throw new WKException("save msg exp");
            }
            // A non-positive result means nothing was stored, so the window and listeners are left
            // alone and false is returned.
            if (ret <= 0) {
                trace.error("[CACHE] insert db err "+ret);
                return result;
            }

            // While the window is empty, getMessages treats it as unloaded and fills it with a
            // full page from the database, so the new message only joins a window that already
            // exists.
            if (!cache.isEmpty()) {
                result = cache.sortAdd(messageCache);
                trace.info("[CACHE] add cache " + result);
            } else {
                trace.info("[CACHE] do not add cache ");
            }

            // Uses the conversation attached to the message, not a lookup by cid; the parent is
            // un-hidden first, then the conversation itself, and each status change that takes
            // effect is announced through ConversationEventPoster.onAdded.
            ConversationImpl conv = messageCache.mConversation;
            // 收到消息后，如果该类型会话是隐藏状态，则需要将其变更为正常状态
            if (conv != null && isNotify) {
                // update parent conv status
                ConversationImpl conversation = conv.getParent();
                if (ConversationImpl.isHide(conversation)) {
                    boolean change = IMModule.getInstance().getConversationCache()
                            .updateStatus(conversation.conversationId(), Conversation.ConversationStatus.NORMAL);
                    if (change) {
                        ConversationEventPoster.onAdded(conversation);
                    }
                }
                // update conv status
                if (ConversationImpl.isHide(conv)) {
                    boolean change = IMModule.getInstance().getConversationCache()
                            .updateStatus(cid, Conversation.ConversationStatus.NORMAL);
                    if (change) {
                        ConversationEventPoster.onAdded(conv);
                    }
                }
                // non-normal conversations also need a visible parent conversation
                if (ConversationImpl.isVisible(conv)
                        && ( ConversationImpl.isNormalConversation(conv) ||
                        ConversationImpl.isVisible(conversation))) {
                    // Reached when the conversation is visible and is either a normal one or sits
                    // under a visible parent; otherwise the message is stored without a message
                    // event.
                    MessageEventPoster.onAdded(messageCache);
                } else {
                    trace.info("[CACHE] conv status invisible");
                }
            }
            // True once stored, even when sortAdd declined to place the message in the window, for
            // example when it is older than the first cached entry.
            result = true;
        } finally {
            cache.mLock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
        return result;
    }

    /**
     * Delete message
     */
    public boolean remove(String cid, MessageImpl message) {
        // Bad arguments are logged and give false, with no database access.
        if (TextUtils.isEmpty(cid) || message == null) {
            TraceUtil.logError("[TAG] MsgCache", "[CACHE] del, param err, cid=" + cid);
            return false;
        }
        TraceWrapper trace = null;
        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            trace = TraceUtil.startTrace("[TAG] MsgCache del");
            trace.info("[CACHE] delete msg " + message.mMid
                    + " cid=" + cid);

            cache.mLock.writeLock().lock();

            // Zero deleted rows means no row with this mid exists for the cid, so the window,
            // events and last message stay untouched.
            int ret = mMessageDB.delete(cid, message.mMid);
            if (ret == 0) {
                trace.error("[CACHE] msg del err "+ret);
                return result;
            }
            cache.remove(message);
            // The passed instance is marked DELETED so holders of that object see the removal;
            // listeners learn of it through onRemoved.
            message.mMessageStatus = Message.MessageStatus.DELETED;
            MessageEventPoster.onRemoved(message);
            //remove last message, queryLatestMessages && update lastMessage
            List<Long> mids = new ArrayList<Long>();
            mids.add(message.mMid);
            // Wraps the single mid in a list so the shared last-message check can run.
            resetLastMsg(cid,mids);

            result = true;
        } finally {
            cache.mLock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
        return result;
    }

    /**
     * Recomputes the conversation preview when it is missing or among the deleted mids. Example:
     * deleting mids [7, 9] while latestMessage has mid 9 marks that instance DELETED, loads the
     * newest remaining row through MessageDs.queryLastMessage and force-writes it as the last
     * message; deleting only [7] leaves mid 9 in place. Nothing happens when the conversation
     * cache has no entry for cid.
     */
    private void resetLastMsg(String cid, List<Long> deletedMids) {
        ConversationImpl conversation = IMModule.getInstance().getConversationCache().queryByCid(cid);
        if(conversation != null){
            MessageImpl lastMsg = (MessageImpl) conversation.latestMessage();
            if(lastMsg == null || deletedMids.contains(lastMsg.mMid)){
                if (lastMsg != null) {
                    lastMsg.mMessageStatus = Message.MessageStatus.DELETED;
                }
                lastMsg = MessageDs.queryLastMessage(cid, conversation);
                IMModule.getInstance().getConversationCache().forceUpdateLastMessage(cid, lastMsg);
            }
        }
    }

    /**
     * Batch delete messages
     *
     * @return messages just deleted. If return null, nothing was deleted.
     */
    public ArrayList<Message> removeMessages(String cid, List<Long> mids) {
        // Bad arguments give null, which callers read as nothing deleted.
        if (TextUtils.isEmpty(cid) || mids == null || mids.isEmpty()) {
            TraceUtil.logError("[TAG] MsgCache", "[CACHE] rm, param err, cid=" + cid);
            return null;
        }
        TraceWrapper trace = null;
        ArrayList<Message> retList = null;
        MessageListCache cache = getMessageListCache(cid);
        try {
            trace = TraceUtil.startTrace("[TAG] MsgCache rmMsgs");

            cache.mLock.writeLock().lock();
            ConversationImpl conversation = IMModule.getInstance().getConversationCache().queryByCid(cid);
            // Rows are read before deleting so the removed messages can be returned and posted;
            // only mids that exist end up in this list, and an empty result stops before any
            // delete.
            List<MessageImpl> rmMsgList = mMessageDB.queryByMids(conversation, mids);
            if (rmMsgList == null || rmMsgList.isEmpty()) {
                trace.error("[CACHE] msgs not exist");
                return retList;
            }
            // The delete uses the requested mids, not the loaded list; a non-positive count is
            // reported as failure with null.
            int ret = mMessageDB.deleteByMids(cid, mids);
            if (ret <= 0) {
                trace.error("[CACHE] msgs del err " + ret);
                return retList;
            }
            for (MessageImpl entity : rmMsgList) {
                // Each removal locates the entry by creation time and mid; messages outside the
                // window are skipped.
                cache.remove(entity);
            }
            trace.info("[CACHE] rm msgs, sz=" + rmMsgList.size());
            // Copied into a list typed as Message so it can be handed to listeners and returned.
            retList = new ArrayList<Message>(rmMsgList);
            MessageEventPoster.onRemoved(retList);
            //remove last message, queryLatestMessages && update lastMessage
            resetLastMsg(cid, mids);
        } finally {
            cache.mLock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
        return retList;
    }

    /**
     * Writes the whole message to the database, then refreshes its cached copy; returns true
     * whenever the database changed a row, even if the message is not in the window.
     */
    public boolean update(String cid, MessageImpl message) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }

        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            cache.mLock.writeLock().lock();

            int ret = mMessageDB.update(cid, message);
            if (ret == 0) {
                return result;
            }

            // Nothing is loaded, so there is nothing in memory to refresh.
            if (cache.isEmpty()) {
                result = true;
                return result;
            }

            // Binary search by creation time; an index of -1 makes getReference return null, so
            // the code falls through to true without touching the window.
            int index = cache.indexOf(message);
            MessageReference ref = cache.getReference(index);
            if (ref != null) {
                // The entry is taken out and re-added through sortAdd so the list stays ordered by
                // creation time if the update changed it.
                cache.remove(index);

                MessageImpl obj = ref.get();
                if (obj != null) {
                    // The live cached instance is kept so existing holders of it see the new
                    // values; it is refreshed from message through MessageConverter.copyMessage.
                    MessageConverter.copyMessage(message, obj, true);
                    // update to cache
                    cache.sortAdd(obj);
                    result = true;
                    return result;
                }

                // just update to cache directly if message has destroyed.
                cache.sortAdd(message);
                result = true;
                return result;
            }
            result = true;
        } finally {
            cache.mLock.writeLock().unlock();
        }
        return result;
    }

    /**
     * Batch insert
     *
     * @return return null if error happens
     */
    public ArrayList<MessageImpl> bulkInsert(String cid,
            Collection<MessageImpl> entities) throws WKException {
        // Delegates with notification on, so hidden conversations are shown again.
        return bulkInsert(cid, entities, true);
    }

    /**
     * return list object which had been inserted
     */
    public ArrayList<MessageImpl> bulkInsert(String cid,
            Collection<MessageImpl> entities, boolean isNotify) throws WKException{
        // Bad arguments are logged and give null, the same value that signals a failed database
        // write.
        if (TextUtils.isEmpty(cid) || entities == null || entities.isEmpty()) {
            TraceUtil.logError("[TAG] MsgCache", "[CACHE] bInsert param err, cid=" + cid);
            return null;
        }
        TraceWrapper trace = null;
        ArrayList<MessageImpl> addList = null;
        MessageListCache cache = getMessageListCache(cid);
        try {
            trace = TraceUtil.startTrace("[TAG] MsgCache");
            trace.info("[CACHE] bInsert cid=" + cid + " sz="
                    + entities.size());
            cache.mLock.writeLock().lock();

            // insert into db
            try {
                // The database returns the list of stored messages; a database exception is
                // rethrown as a WKException with a fixed message, and a null list is returned as
                // is.
                addList = mMessageDB.bulkInsert(cid, entities);
            } catch (WKException e) {
                trace.error("[CACHE] bulk save msg to db err: " + e.getMessage());
                throw new WKException("bulk save msg exp");
            }
            if (addList == null) {
                return addList;
            }

            if (!cache.isEmpty()) {// only add cache when cache is not empty
                // add list to cache with sort
                for (MessageImpl entity : addList) {
                    // Each entry goes through sortAdd, so ones older than the first cached entry,
                    // or already present at their slot, are skipped.
                    cache.sortAdd(entity);
                }
            }

            // An empty result means nothing new was stored, so conversation status is left alone.
            if (addList.isEmpty()) {
                return addList;
            }

            // Unlike insert, the conversation is looked up by cid in the conversation cache, and
            // no MessageEventPoster event is posted for the batch.
            ConversationImpl conv = IMModule.getInstance().getConversationCache().queryByCid(cid);
            // 收到消息后，如果该类型会话是隐藏状态，则需要将其变更为正常状态
            if (conv != null && isNotify) {
                // update parent conv status
                ConversationImpl conversation = conv.getParent();
                if (ConversationImpl.isHide(conversation)) {
                    boolean change = IMModule.getInstance().getConversationCache().
                            updateStatus(conversation.conversationId(), Conversation.ConversationStatus.NORMAL);
                    if (change) {
                        ConversationEventPoster.onAdded(conversation);
                    }
                }
                // update conv status
                if (ConversationImpl.isHide(conv)) {
                    boolean change = IMModule.getInstance().getConversationCache()
                            .updateStatus(cid, Conversation.ConversationStatus.NORMAL);
                    if (change) {
                        ConversationEventPoster.onAdded(conv);
                    }
                }
            }
        } finally {
            cache.mLock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
        return addList;
    }

    public boolean updateMessageContent(String cid,
            MessageImpl message, MessageContentImpl content) {
        if (TextUtils.isEmpty(cid) || message == null || content == null) {
            TraceUtil.logError("[TAG] MsgCache updateContent", "[CACHE] param err, cid=" + cid);
            return false;
        }
        TraceWrapper trace = null;
        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            trace = TraceUtil
                    .startTrace("[TAG] MsgCache updateContent");

            cache.mLock.writeLock().lock();

            ContentValues values = new ContentValues();
            // The content is stored as its toString form in the content column; the cached
            // instance then gets the same content object, while the passed message and listeners
            // are not touched.
            String json = content.toString();
            values.put("content", json);// update content

            int ret = mMessageDB.update(cid, message.mMid, values);
            if (ret == 0) {
                trace.error("[CACHE] update content err " + ret);
                return result;
            }
            MessageImpl entity = cache.get(message);
            if (entity != null) {
                entity.mMessageContent = content;
            }
            result = true;
        } finally {
            cache.mLock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
        return result;
    }

    public boolean updateStatus(String cid,
            MessageImpl message, Message.MessageStatus messageStatus) {
        // Bad arguments are logged and give false.
        if (TextUtils.isEmpty(cid) || message == null) {
            TraceUtil.logError("[TAG] MsgCache", "[CACHE] updateStatus param err, cid=" + cid);
            return false;
        }

        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            cache.mLock.writeLock().lock();

            ContentValues values = new ContentValues();
            values.put("messageStatus", messageStatus.typeValue());
            // One timestamp is read up front so the database column and the cached field get the
            // same value when the new status is SENT.
            long time_Now = System.currentTimeMillis();
            if(Message.MessageStatus.SENT == messageStatus)
            	values.put("sentlocaltime", time_Now);

            int ret = mMessageDB.update(cid, message.mMid, values);
            if (ret == 0) {
                return result;
            }
            // Only the cached instance is changed here; the passed message keeps its old status
            // unless it is that same object.
            MessageImpl entity = cache.get(message);
            if (entity != null) {
                entity.mMessageStatus = messageStatus;
                if (Message.MessageStatus.SENT == messageStatus) {
                    entity.mSentLocalTime = time_Now;
                }
            }
            result = true;
        } finally {
            cache.mLock.writeLock().unlock();
        }
        return result;
    }

    public boolean updateReadStatus(String cid, List<Long> mids) {
        // Null or empty input gives false with no database access.
        if (TextUtils.isEmpty(cid) || mids == null || mids.isEmpty()) {
            return false;
        }
        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            cache.mLock.writeLock().lock();
            // Zero updated rows gives false and posts no event.
            int ret = mMessageDB.updateReadStatus(cid, mids);
            if (ret == 0) {
                return result;
            }

            // Null entries and mids outside the window are skipped; cached instances are flagged
            // read in place.
            for (Long mid : mids) {
                if (mid != null) {
                    MessageImpl entity = cache.getByMid(mid);
                    if (entity != null) {
                        entity.mIsRead = true;
                    }
                }
            }
            // Listeners receive fresh copies read from the database for all given mids, not the
            // cached instances; this overload takes no lock of its own, so it runs under the write
            // lock already held.
            List<MessageImpl> entities = getMessages(cid, mids);
            if (entities != null) {
                ArrayList<Message> messages = new ArrayList<Message>(entities);
                MessageEventPoster.onChanged(messages);
            }
            result = true;
        } finally {
            cache.mLock.writeLock().unlock();
        }
        return result;
    }

    public boolean updateUnreadCount(String cid,
            final MessageImpl message, int unreadCount, int totalCount) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }
        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            cache.mLock.writeLock().lock();

            // The cached instance is preferred; the database is consulted only when the message is
            // not in the window or its reference was cleared.
            MessageImpl entity = cache.get(message);
            // query from db if not exist in cache
            if (entity == null) {
                // query from db
                entity = mMessageDB.query(cid, message.mMid,
                                          IMModule.getInstance().getConversationCache().queryByCid(cid));
            }
            if (entity != null) {
                // only update if unread count is less than the stored one or total count is unset
                if (unreadCount < entity.mUnreadCount
                        || entity.mTotalCount == 0) {
                    // Example: with stored unread 5 and total 10, an incoming unread 3 is written,
                    // while an incoming 7 is ignored; a stored total of 0 means the counts were
                    // never set, so any value is written.
                    ContentValues values = new ContentValues();
                    values.put("unreadCount", unreadCount);
                    values.put("totalCount", totalCount);

                    int ret = mMessageDB.update(cid, message.mMid, values);
                    if (ret == 0) {
                        return result;
                    }
                    // After a successful write both the passed message and the cached or loaded
                    // copy carry the new counts.
                    message.mUnreadCount = unreadCount;
                    message.mTotalCount = totalCount;

                    entity.mUnreadCount = unreadCount;
                    entity.mTotalCount = totalCount;
                }
            }
            // The change event is posted whenever the conversation is visible, and true is
            // returned even when the counts were left as they were.
            ConversationImpl convImpl = message.mConversation;
            if (ConversationImpl.isVisible(convImpl)) {
                MessageEventPoster.onChanged(entity);
            }
            result = true;
        } finally {
            cache.mLock.writeLock().unlock();
        }
        return result;
    }

    public boolean updateUnreadCountByLocalId(String cid,
            MessageImpl message, int unreadCount, int totalCount) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }
        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            cache.mLock.writeLock().lock();
            // The passed message carries the new counts and status into the database call, which
            // receives the whole object.
            message.mUnreadCount = unreadCount;
            message.mTotalCount = totalCount;

            // mark a pending message as sent before writing to db
            Message.MessageStatus status = message.mMessageStatus;
            // Only OFFLINE and SENDING are promoted to SENT with the current time; every other
            // status is written unchanged.
            if(status == Message.MessageStatus.OFFLINE || status == Message.MessageStatus.SENDING){
                message.mMessageStatus = Message.MessageStatus.SENT;
                message.mSentLocalTime = System.currentTimeMillis();
            }

            int ret = mMessageDB.updateUnreadCountByLocalId(cid, message);
            if (ret == 0) {
                return result;
            }

            // The cached copy, if any, takes the counts and status from the passed message after
            // the database accepted them.
            MessageImpl entity = cache.get(message);
            if (entity != null) {
                entity.mUnreadCount = message.mUnreadCount;
                entity.mTotalCount = message.mTotalCount;
                entity.mMessageStatus = message.mMessageStatus;
            }
            ConversationImpl convImpl = message.mConversation;
            if (ConversationImpl.isVisible(convImpl)) {
                MessageEventPoster.onChanged(message);
            }
            result = true;
        } finally {
            cache.mLock.writeLock().unlock();
        }
        return result;
    }

    public boolean updateSentResult(String cid, long oldMid, MessageImpl message) {
        // A zero oldMid is rejected, and content is required because it is serialized into the row
        // below.
        if (TextUtils.isEmpty(cid) || oldMid == 0 || message == null
                || message.mMessageContent == null) {
            TraceUtil.logError("[TAG] MsgCache", "[CACHE] updateSentRet param err, cid=" + cid);
            return false;
        }
        TraceWrapper trace = null;
        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            trace = TraceUtil.startTrace("[TAG] MsgCache");
            trace.info("[CACHE] update sent ret " + oldMid + "->"
                    + message.mMid + " cid=" + cid);

            cache.mLock.writeLock().lock();
            int ret = 0;
            try {
                // The row stored under oldMid is rewritten with the new mid, times, SENT status,
                // serialized content and a fresh local send time; any exception is printed and
                // leaves ret at 0, so the call returns false.
                message.mSentLocalTime = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put("mid", message.mMid);
                values.put("createdAt", message.mCreatedAt);
                values.put("lastModify", message.mLastModify);
                values.put("messageStatus",
                        Message.MessageStatus.SENT.typeValue());
                values.put("content", message.mMessageContent
                        .toString());
                values.put("sentlocaltime", message.mSentLocalTime);
                ret = mMessageDB.update(cid, oldMid, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ret == 0) {
                trace.error("[CACHE] update send ret err:"+ret);
                return result;
            }

            // remove old message from cache
            int index = cache.indexOf(oldMid);
            // The old entry is found by mid alone with a linear scan, since the new message may
            // carry a different creation time; remove(-1) returns null, as does a cleared
            // reference.
            MessageImpl exist = cache.remove(index);
            // add current message into cache
            if (!cache.isEmpty()) {// only add cache when cache is not empty
                // The new message joins only a non-empty window; result is set to true further
                // down either way.
                result = cache.sortAdd(message);
                trace.info("[CACHE] add cache " + result);
            }

            // query db if not exist in cache
            if (exist == null) {
                // The database row now carries the new mid, so the fallback lookup uses
                // message.mMid.
                exist = mMessageDB.query(cid, message.mMid, message.mConversation);
            }
            // only update if unread count is less than the stored one or total count is unset
            if (exist != null) {
                if ((message.mUnreadCount < exist.mUnreadCount)
                        || exist.mTotalCount == 0) {
                    // Same rule as updateUnreadCount: written when the new unread count is lower
                    // than the stored one or the stored total is 0; a failed write here is only
                    // logged and does not change the result.
                    ContentValues values = new ContentValues();
                    values.put("unreadCount",
                            message.mUnreadCount);
                    values.put("totalCount", message.mTotalCount);
                    ret = mMessageDB.update(cid, message.mMid, values);
                    if (ret <= 0) {
                        trace.error("[CACHE] update unread err:"+ret);
                    }
                }
            }
            // Listeners hear of the sent message only when its conversation is visible.
            ConversationImpl convImpl = message.mConversation;
            if (ConversationImpl.isVisible(convImpl)) {
                MessageEventPoster.onChanged(message);
            }
            result = true;
        } finally {
            cache.mLock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
        return result;
    }

    public boolean updatePrivateTag(String cid, final MessageImpl message, long tag) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }
        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            cache.mLock.writeLock().lock();

            // 更新的标签和现有标签一样，则不处理
            if (tag == message.mPrivateTag) {
                // An unchanged tag counts as success, with no database write and no event; the
                // finally block still releases the lock.
                return true;
            }
            ContentValues values = new ContentValues();
            // The tag is stored in the memberTag column.
            values.put("memberTag", tag);

            int ret = mMessageDB.update(cid, message.mMid, values);
            if (ret == 0) {
                return result;
            }

            // After the write succeeds the passed message and, if different, the cached instance
            // both get the new tag.
            message.mPrivateTag = tag;
            MessageImpl entity = cache.get(message);
            if (entity != null) {
                entity.mPrivateTag = tag;
            }
            ConversationImpl convImpl = message.mConversation;
            if (ConversationImpl.isVisible(convImpl)) {
                MessageEventPoster.onChanged(message);
            }
            result = true;
        } finally {
            cache.mLock.writeLock().unlock();
        }
        return result;
    }

    public boolean updatePrivateExtension(String cid, final MessageImpl message, Map<String, String> ext) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }
        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            cache.mLock.writeLock().lock();

            // skip if the extension is unchanged
            if ((ext == null && message.mPrivateExtension == null) ||
                    (ext != null && ext.equals(message.mPrivateExtension))) {
                // Both null, or equal maps by Map.equals, count as unchanged and return true; a
                // null ext replacing a non-null one still goes to the database.
                return true;
            }
            ContentValues values = new ContentValues();
            // The map is serialized with Utils.toJson into the memberExtension column.
            values.put("memberExtension", Utils.toJson(ext));

            int ret = mMessageDB.update(cid, message.mMid, values);
            if (ret == 0) {
                return result;
            }

            message.mPrivateExtension = ext;
            MessageImpl entity = cache.get(message);
            if (entity != null) {
                entity.mPrivateExtension = ext;
            }
            ConversationImpl convImpl = message.mConversation;
            if (ConversationImpl.isVisible(convImpl)) {
                MessageEventPoster.onChanged(message);
            }
            result = true;
        } finally {
            cache.mLock.writeLock().unlock();
        }
        return result;
    }

    public boolean updateExtension(String cid, final MessageImpl message, Map<String, String> ext) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }
        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            cache.mLock.writeLock().lock();
            // Unlike updatePrivateExtension there is no unchanged check, so every call writes the
            // extension column and posts an event when the conversation is visible.
            ContentValues values = new ContentValues();
            values.put("extension", Utils.toJson(ext));

            int ret = mMessageDB.update(cid, message.mMid, values);
            if (ret == 0) {
                return result;
            }

            message.mExtension = ext;
            MessageImpl entity = cache.get(message);
            if (entity != null) {
                entity.mExtension = ext;
            }
            ConversationImpl convImpl = message.mConversation;
            if (ConversationImpl.isVisible(convImpl)) {
                MessageEventPoster.onChanged(message);
            }
            result = true;
        } finally {
            cache.mLock.writeLock().unlock();
        }
        return result;
    }

    public boolean updateRecallStatus(String cid, final MessageImpl message, Integer status) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }
        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            cache.mLock.writeLock().lock();

            ContentValues values = new ContentValues();
            // The Integer status is stored as given under the recall column.
            values.put("recall", status);

            int ret = mMessageDB.update(cid, message.mMid, values);
            if (ret == 0) {
                return result;
            }

            message.mRecallStatus = status;
            MessageImpl entity = cache.get(message);
            if (entity != null) {
                entity.mRecallStatus = status;
            }

            //if lastmsg was recalled  update last message
            ConversationImpl conversation = IMModule.getInstance().getConversationCache().queryByCid(cid);
            // When the conversation's latest message has this mid, the preview is replaced by the
            // passed message so it shows the new recall status.
            if(conversation != null){
                MessageImpl messageImpl = (MessageImpl) conversation.latestMessage();
                if(messageImpl != null && messageImpl.mMid == message.mMid) {
                    IMModule.getInstance().getConversationCache().updateLastMessage(cid, message);
                }
            }

            ConversationImpl convImpl = message.mConversation;
            if (ConversationImpl.isVisible(convImpl)) {
                MessageEventPoster.onChanged(message);
            }

            result = true;
        } finally {
            cache.mLock.writeLock().unlock();
        }
        return result;
    }

    public boolean updateLocalExtras(String cid, MessageImpl message, Map<String, String> map) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }

        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            cache.mLock.writeLock().lock();
            ContentValues values = new ContentValues();
            try {
                // The ext column holds one JSON object combining at-ids, template id, flag and
                // local extras, so each write rebuilds all four from the message's current fields.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("atIds", Utils.toJson(message.atOpenIds()));
                jsonObject.put("tplId", message.mTemplateId);
                jsonObject.put("flag", message.mFlag);
                jsonObject.put("local_extras", Utils.toJson(map));
                values.put("ext", jsonObject.toString());
                int ret = mMessageDB.update(cid, message.mMid, values);
                if(ret == 0){
                    return result;
                }

                message.mLocalExtras = map;
                MessageImpl entity = cache.get(message);
                if (entity != null) {
                    entity.mLocalExtras = map;
                }
                ConversationImpl convImpl = message.mConversation;
                if (ConversationImpl.isVisible(convImpl)) {
                    MessageEventPoster.onChanged(message);
                }

                result = true;
            } catch (Exception e) {
                // JSON or database exceptions are printed and the method returns false; the outer
                // finally still releases the lock.
                e.printStackTrace();
            }
        } finally {
            cache.mLock.writeLock().unlock();
        }
        return result;
    }

    /**
     * 修改标记
     */
    public boolean updateFlag(String cid, MessageImpl message, int flag) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }
        boolean result = false;
        MessageListCache cache = getMessageListCache(cid);
        try {
            cache.mLock.writeLock().lock();

            // 更新的标记和现有标记一样，则不处理
            if (flag == message.mFlag) {
                // An unchanged flag returns true with no database write.
                return true;
            }
            try {
                ContentValues values = new ContentValues();
                // Rebuilds the shared ext object with the new flag and the message's current
                // at-ids, template id and local extras; unlike the other updaters, no change event
                // is posted.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("atIds", Utils.toJson(message.mAtOpenIds));
                jsonObject.put("tplId", message.mTemplateId);
                jsonObject.put("local_extras", Utils.toJson(message.mLocalExtras));
                jsonObject.put("flag", flag);
                values.put("ext", jsonObject.toString());

                int ret = mMessageDB.update(cid, message.mMid, values);
                if (ret == 0) {
                    return result;
                }
                message.mFlag = flag;
                MessageImpl entity = cache.get(message);
                if (entity != null) {
                    entity.mFlag = flag;
                }
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            cache.mLock.writeLock().unlock();
        }
        return result;
    }

    public List<MessageImpl> getLocalMessages(String cid, MessageImpl cursor, int count, boolean isForward,
                                           int flag, boolean withEqual, long tag) {
        // A count below 1 or an empty cid gives null.
        if (TextUtils.isEmpty(cid) || count < 1) {
            return null;
        }

        MessageListCache cache = getMessageListCache(cid);
        ConversationImpl conv = IMModule.getInstance().getConversationCache().queryByCid(cid);
        List<MessageImpl> result = null;
        try{
            cache.mLock.readLock().lock();
            // Reads straight from the database under the read lock, passing the filter flag,
            // withEqual and tag through; the window is neither read nor filled.
            result = mMessageDB.listMessages(conv, cursor,
                    count, isForward, flag, withEqual, tag);

        }finally{
            cache.mLock.readLock().unlock();
        }
        return result;
    }

    public List<MessageImpl> getMessages(String cid, MessageImpl cursor,
            int count, boolean isForward) {
        // A count below 1 or an empty cid is logged and gives null.
        if (TextUtils.isEmpty(cid) || count < 1) {
            TraceUtil.logError("[TAG] MsgCache", "[CACHE] getMsgs param err cid=" + cid);
            return null;
        }

        TraceWrapper trace = null;
        ConversationImpl conv = IMModule.getInstance().getConversationCache().queryByCid(cid);
        List<MessageImpl> result = null;
        MessageListCache cache = getMessageListCache(cid);
        try {
            trace = TraceUtil.startTrace("[TAG] MsgCache");

            // The write lock is needed because this read may prepend pages to the window or
            // replace cleared references.
            cache.mLock.writeLock().lock();

            int index = cache.indexOf(cursor);
            int size = cache.size();
            // query forward messages from db
            if (isForward) {
                // Forward pages always come from the database and leave the window untouched.
                result = mMessageDB.listMessages(conv, cursor,
                        count, true, -1, false, 0);
                trace.info("[CACHE] get msgs from db sz=" + (result == null ? 0 : result.size()));
            } else if (cursor != null && (index == -1)) { // query from db if cursor is not in cache
                // A cursor outside the window is served from the database, and the result is not
                // cached because it may not join the window.
                result = mMessageDB.listMessages(conv, cursor,
                        count, false, -1, false, 0);
                trace.info("[CACHE] get msgs from db sz=" + (result == null ? 0 : result.size()));
            } else {
                // A null cursor stands for the newest end, so the page ends at index size.
                index = cursor == null ? size : index;
                // query last page from db
                if (index == 0) {
                    // Index 0 means nothing older is held, including the empty window; the
                    // database page is prepended, so an empty window with a null cursor loads the
                    // latest page and becomes that page.
                    result = mMessageDB.listMessages(conv, cursor,
                            count, false, -1, false, 0);
                    // update cache
                    addIntoCache(cache, result, true, false);
                    trace.info("[CACHE] get msgs from db sz=" + (result == null ? 0 : result.size()));
                } else if (index >= count) {
                    trace.info("[CACHE] get msgs from cache sz=" + count);
                    result = checkRefAndGet(conv, cache, index - count, index);
                } else {
                    // Example: 30 cached, count 50: all 30 come from the window, and 20 older
                    // messages are loaded before the first cached one and prepended to both the
                    // window and the result.
                    result = new ArrayList<MessageImpl>(count);
                    result.addAll(checkRefAndGet(conv, cache, 0, index));

                    // 不在cache里
                    int remain = count - index;
                    MessageImpl cur = cache.get(0);
                    List<MessageImpl> entities = mMessageDB.listMessages(conv, cur,
                            remain, false, -1, false, 0);
                    // update memory cache
                    addIntoCache(cache, entities, true, false);
                    // 放到最前面
                    result.addAll(0, entities);
                    trace.info("[CACHE] get msgs from cache " + index
                            + " & db " + remain);
                }
            }
            return result;
        } finally {
            cache.mLock.writeLock().unlock();
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Returns the window entries from start up to end, exclusive, reloading from the database any
     * whose soft references were cleared.
     */
    private List<MessageImpl> checkRefAndGet(ConversationImpl conv,
                                             MessageListCache cache, int start, int end) {
        int count = end - start;
        List<MessageImpl> result = new ArrayList<MessageImpl>(count);
        List<Long> mids = new ArrayList<Long>(count);
        // Maps each cleared mid to its slot so the reloaded message can be put back in place.
        Map<Long, Integer> index = new HashMap<Long, Integer>(count);
        // check for destroyed ref
        for (int i = start; i < end; i++) {
            MessageReference ref = cache.getReference(i);
            MessageImpl entity = ref.get();
            if (entity == null) {// entity has destroyed, add mid for query db
                index.put(ref.mMid, i);
                mids.add(ref.mMid);
            } else {
                result.add(entity);
            }
        }

        // query those recycled
        if (result.size() != count) {
            // Runs only when at least one reference was cleared; reloaded messages are merged into
            // result through Utils.sortAdd, and their slots get fresh references so later reads
            // are served from memory.
            List<MessageImpl> entities = mMessageDB.queryByMids(conv, mids);
            if (entities != null) {
                for (MessageImpl entity : entities) {
                    // add to result list
                    Utils.sortAdd(result, entity);
                    // update cache
                    Integer pos = index.get(entity.mMid);
                    if (pos != null) {
                        cache.set(pos, entity);
                    }
                }
            }
        }
        return result;
    }

    private void addIntoCache(MessageListCache cache,
            List<MessageImpl> entities, boolean first, boolean clear) {
        // A null list or entries is a no-op; both callers here pass first as true and clear as
        // false, so loaded pages are prepended as older messages.
        if (cache == null || entities == null) {
            return;
        }
        if (clear) {
            cache.clear();
        }
        if (first) {
            cache.addAll(0, entities);
        } else {
            cache.addAll(entities);
        }
    }

    public MessageImpl getMessage(String cid, long mid) {
        // An empty cid or zero mid gives null.
        if (TextUtils.isEmpty(cid) || mid == 0) {
            return null;
        }
        MessageImpl result = null;
        MessageListCache cache = getMessageListCache(cid);
        try {
            cache.mLock.readLock().lock();
            // query from cache
            result = cache.getByMid(mid);
            if (result == null) {
                // query from db
                ConversationImpl conv = IMModule.getInstance().getConversationCache().queryByCid(cid);
                result = mMessageDB.query(cid, mid, conv);
            }
        } finally {
            cache.mLock.readLock().unlock();
        }
        return result;
    }

    /**
     * find message by localId
     */
    public MessageImpl getByLocalId(String cid, long senderId, String localId) {
        if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(localId)) {
            return null;
        }
        MessageImpl result = null;
        MessageListCache cache = getMessageListCache(cid);
        ConversationImpl conv = IMModule.getInstance().getConversationCache().queryByCid(cid);
        try {
            // Reads only from the database, under the read lock; the conversation is looked up
            // before the lock is taken.
            cache.mLock.readLock().lock();
            result = mMessageDB.queryByLocalId(cid, senderId, localId, conv);
        } finally {
            cache.mLock.readLock().unlock();
        }
        return result;
    }

    public int getMessageCount(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return 0;
        }
        // A straight database count with no lock; an empty cid gives 0.
        return mMessageDB.queryCountByCid(cid);
    }

    public int compareOffset(String cid, Message from, Message to,
            Message.CreatorType filterType) {
        if (TextUtils.isEmpty(cid) || from == null || to == null) {
            return 0;
        }
        // Missing arguments give 0; otherwise the database computes the offset.
        return mMessageDB.getCompareOffset(cid, from, to, filterType);
    }

    public Message getOffsetMessage(String cid, Message from, int offset,
            Message.CreatorType filterType, boolean forward) {
        if (TextUtils.isEmpty(cid) || from == null) {
            return null;
        }
        // Database-only lookup with no lock; missing arguments give null.
        ConversationImpl conv = IMModule.getInstance().getConversationCache().queryByCid(cid);
        return mMessageDB.getOffsetMessage(cid, from, offset, filterType,
                forward, conv);
    }

    public List<MessageImpl> getMessages(String cid, List<Long> mids) {
        if (TextUtils.isEmpty(cid) || mids == null || mids.isEmpty()) {
            return null;
        }
        // Database-only, no lock; updateReadStatus calls this while already holding the write
        // lock.
        return mMessageDB.queryByMids(IMModule.getInstance().getConversationCache().queryByCid(cid), mids);
    }

    /**
     * Soft reference that keeps copies of mid and creation time, so the entry can still be
     * searched, ordered and reloaded after the collector clears the message.
     */
    static class MessageReference extends SoftReference<MessageImpl> {
        protected long mMid;
        protected long mCreatedAt;

        public MessageReference(MessageImpl entity) {
            super(entity);
            this.mMid = entity.mMid;
            this.mCreatedAt = entity.mCreatedAt;
        }
    }

    /**
     * Window of one conversation's messages, ordered by ascending creation time with the newest at
     * the end; sortAdd and the binary search rely on this order, and callers hold mLock before
     * using it.
     */
    static class MessageListCache {
        protected final ReadWriteLock mLock = new ReentrantReadWriteLock();
        protected List<MessageReference> mList;

        private MessageListCache() {
            // Created only through getMessageListCache, so each cid has one list and one lock.
            mList = new ArrayList<MessageCache.MessageReference>(20);
        }

        /**
         * Scans from the newest end; returns null when the mid is absent or its referent was
         * cleared.
         */
        public MessageImpl getByMid(long mid) {
            for (int i = mList.size() - 1; i >= 0; i--) {
                MessageReference ref = mList.get(i);
                if (ref.mMid == mid) {
                    return ref.get();
                }
            }
            return null;
        }

        /**
         * Linear scan from the newest end by mid alone, for callers that do not know the creation
         * time.
         */
        public int indexOf(long mid) {
            for (int i = mList.size() - 1; i >= 0; i--) {
                MessageReference ref = mList.get(i);
                if (ref.mMid == mid) {
                    return i;
                }
            }
            return -1;
        }

        public int indexOf(MessageImpl entity) {
            // A null entity or an empty list gives -1 without searching.
            return (entity == null || mList.size() == 0) ? -1 : indexOf(
                    entity.mMid, entity.mCreatedAt);
        }

        /**
         * Binary search on creation time with a linear fallback on ties. Example: creation times
         * [10, 20, 20, 30] and a search for mid 5 at time 20: mid2 is 1, its mid differs, and its
         * time is equal, so positions 0 to 3 are scanned for mid 5, giving -1 if it is absent.
         */
        private int indexOf(long mid, long createdAt) {
            int low = 0;
            int high = mList.size() - 1;
            int mid2 = 0;
            while (low <= high) {
                mid2 = (low + high) / 2;
                if (mid == mList.get(mid2).mMid) {
                    return mid2;
                }

                if (createdAt == mList.get(mid2).mCreatedAt) {
                    for (int i = low; i <= high; i++) {
                        if (mid == mList.get(i).mMid) {
                            return i;
                        }
                    }
                    return -1;
                }

                if (createdAt > mList.get(mid2).mCreatedAt) {
                    low = mid2 + 1;
                } else {
                    high = mid2 - 1;
                }
            }
            return -1;
        }

        public MessageImpl get(MessageImpl entity) {
            // Null when the message is outside the window or its reference was cleared.
            int index = indexOf(entity);
            return index == -1 ? null : mList.get(index).get();
        }

        public MessageImpl get(int index) {
            return index < 0 ? null : mList.get(index).get();
        }

        public MessageReference set(int index, MessageImpl entity) {
            // Replaces the slot with a fresh reference and returns the old one; a negative index
            // gives null.
            return index < 0 ? null : mList.set(index, new MessageReference(
                    entity));
        }

        public MessageReference getReference(int index) {
            return index < 0 ? null : mList.get(index);
        }

        public void remove(MessageImpl entity) {
            // A message outside the window is ignored.
            int index = indexOf(entity);
            if (index == -1) {
                return;
            }
            mList.remove(index);
        }

        /**
         * A negative index gives null; otherwise the reference is removed and its referent
         * returned, which is null if it was cleared.
         */
        public MessageImpl remove(int index) {
            MessageImpl result = null;
            if (index >= 0) {
                MessageReference ref = mList.remove(index);
                if (ref != null) {
                    result = ref.get();
                }
            }
            return result;
        }

        /**
         * Scans back from the newest entry and inserts after the first one whose creation time is
         * not greater, so equal times keep arrival order. Example: times [10, 20, 30] and a new
         * 25: 30 is skipped, 20 matches, insertion at index 2 gives [10, 20, 25, 30]. The
         * duplicate check compares only the entry at that spot.
         */
        public boolean sortAdd(MessageImpl object) {
            boolean result = false;
            if (object == null) {
                return result;
            }
            // 空列表直接加进去
            if (mList.isEmpty()) {
                mList.add(new MessageReference(object));
                return true;
            }

            // 优化查找,从下往上插
            for (int i = mList.size() - 1; i > 0; i--) {
                MessageReference ref = mList.get(i);
                // 如果比这个数大，则插入到后面
                if (object.mCreatedAt >= ref.mCreatedAt) {
                    // 防止消息重复入库,若已经存在,不做处理
                    if (ref.mMid == object.mMid) {
                        return result;
                    }
                    mList.add(i + 1, new MessageReference(object));
                    result = true;
                    return result;
                }
            }
            // Index 0 is handled after the loop, and a match there inserts at position 1.
            MessageReference ref = mList.get(0);
            // 如果大于等于第1位的数,则直接插到第2位上
            if (object.mCreatedAt >= ref.mCreatedAt) {
                // 防止消息重复入库,若已经存在,不做处理
                if (ref.mMid == object.mMid) {
                    return result;
                }
                mList.add(1, new MessageReference(object));
                result = true;
                return result;
            }
            // A message older than the first entry is not added, so the window grows toward older
            // messages only through prepended pages.
            return result;
        }

        public void addAll(List<MessageImpl> entities) {
            if (entities != null) {
                // Wraps each entity in its own reference and appends them in the given order.
                List<MessageReference> list = new ArrayList<MessageReference>();
                for (MessageImpl entity : entities) {
                    list.add(new MessageReference(entity));
                }
                mList.addAll(list);
            }
        }

        public void addAll(int location, List<MessageImpl> entities) {
            if (entities != null) {
                // Inserts the wrapped entities at location, keeping their given order.
                List<MessageReference> list = new ArrayList<MessageReference>();
                for (MessageImpl entity : entities) {
                    list.add(new MessageReference(entity));
                }
                mList.addAll(location, list);
            }
        }

        public int size() {
            return mList.size();
        }

        public boolean isEmpty() {
            return mList.isEmpty();
        }

        public void clear() {
            mList.clear();
        }
    }

    /**
     * 清除所有会话的消息缓存
     */
    public void clear() {
        // Drops every conversation's window; the next getMessageListCache creates empty ones that
        // reload from the database, while operations already holding a list keep working on it.
        mCacheMap.clear();
    }

    /**
     * Create-if-absent: when two threads race, putIfAbsent lets one list win and the loser returns
     * it, so every caller for a cid shares one list and one lock.
     */
    private MessageListCache getMessageListCache(String cid) {

        MessageListCache cache = mCacheMap.get(cid);
        MessageListCache existing = null;
        if (cache == null) {
            // create new conversation store if not exist.
            cache = new MessageListCache();
            existing = mCacheMap.putIfAbsent(cid, cache);
            if (existing != null) {
                // conversation store has created by another thread.
                return existing;
            }
        }
        return cache;
    }

    public void clearMessage(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return;
        }
        MessageListCache cache = getMessageListCache(cid);
        try {
            cache.mLock.writeLock().lock();
            // The list is emptied while its lock is held. Later calls share the same lock and
            // find an empty list, so the next read reloads from the DB.
            cache.clear();

            // Any non-negative count, including 0 rows, counts as success: a clear event is posted
            // for a visible conversation and the last message is reset to null.
            int ret = mMessageDB.deleteByCid(cid);
            if (ret >= 0) {
                ConversationImpl conv = IMModule.getInstance().getConversationCache().queryByCid(cid);
                if (ConversationImpl.isVisible(conv)) {
                    ConversationEventPoster.onClearMessage(conv);
                }
                IMModule.getInstance().getConversationCache().forceUpdateLastMessage(cid, null);
            }
        } finally {
            cache.mLock.writeLock().unlock();
        }
    }
}
