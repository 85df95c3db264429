/*
 * Stores and reads chat messages in a separate SQLite table for each conversation, named by
 * SQL.getTableName from the conversation id. Writes turn a MessageImpl into a MessageEntry bound
 * to a compiled insert statement, or into a ContentValues map for updates, through fillDBEntry and
 * fillContentValues. Both store the same columns and pack at-ids, template id, local extras and
 * flag into one JSON ext column. Reads go through queryObject or queryList and rebuild each row by
 * column position in fromCursor. Operations on lists of mids switch at 990 ids between one IN
 * clause from buildWhereClause and one statement per id inside a transaction. Most entry points
 * return an empty, zero or null result when the cid or database handle is missing, but insert and
 * bulkInsert throw WKException when no writable database exists.
 */
package com.alibaba.wukong.im.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.base.IMDatabase;
import com.alibaba.wukong.im.base.WKException;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inner class, used to control {@link MessageImpl} data source.
 */
@SuppressWarnings("WeakerAccess")
public class MessageDs extends IMDatabase {

    /**
     * Key of the template id inside the JSON stored in the ext column; fillContentValues and
     * fillDBEntry write it, and fromCursor reads it back with optInt.
     */
    static final String TEMPLATEID = "tplId";
    /**
     * Key of the at-ids map in the ext JSON, stored as a string from Utils.toJson and parsed back
     * by MessageConverter.stringToLongKeyMap.
     */
    static final String ATIDS = "atIds";
    /**
     * Key of the local extras map in the ext JSON, serialized with Utils.toJson and read back with
     * Utils.fromJson.
     */
    static final String LOCAL_EXTRAS = "local_extras";
    /**
     * Key of the integer flag in the ext JSON; a row whose ext lacks this key reads back as 0
     * through optInt.
     */
    static final String FLAG = "flag";

    /**
     * Construct instance.
     */
    MessageDs() {
    }

    /**
     * Insert single {@link MessageImpl}.
     *
     * @param cid            custom conversationId
     * @param wkMessage      {@link MessageImpl}
     * @return row id returned by the insert, 0 if nothing was inserted
     */
    protected long insert(final String cid, final MessageImpl wkMessage) throws WKException {
        String database;

        // A missing writable database is an error here, while a null message or an empty cid is
        // not: those skip the insert and return 0.
        database = getWritableDatabase();
        if (database == null) {
            throw new WKException("database not writable");
        }

        long ret = 0;
        SQLiteStatement stmt = null;
        try {
            if (wkMessage != null && !TextUtils.isEmpty(cid)) {

                // Compiles an insert-with-conflict statement for the conversation's own table with
                // conflict mode 4, the same mode bulkInsert uses; the finally block closes the
                // statement even when binding or execution throws.
                stmt = DBManager.getInstance()
                                .compileStatement(
                                    database,
                                    MessageEntry.class,
                                    DatabaseUtils.getInsertWithOnConflict(MessageEntry.class,
                                                                          SQL.getTableName(cid),
                                                                          4));

                MessageEntry entry = new MessageEntry();
                // Copies every column value of the message into a fresh entry, then binds the
                // entry's fields to the statement's placeholders.
                fillDBEntry(cid, wkMessage, entry);
                entry.bindArgs(stmt);

                // ret keeps whatever executeInsert reports for this row, and the method returns it
                // unchanged.
                ret = stmt.executeInsert();

                stmt.clearBindings();
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return ret;
    }

    /**
     * Delete messages by conversationId.
     *
     * @param cid custom conversationId
     * @return delete count
     */
    protected int deleteByCid(final String cid) {

        String database;

        // Deletes every row of the conversation's table through the always-true where clause "1";
        // the method returns -1 when cid is empty or no database handle is available.
        if (!TextUtils.isEmpty(cid)) {
            database = getReadableDatabase();
            if (database != null) {
                return DBManager.getInstance().delete(database, MessageEntry.class, SQL.getTableName(cid), "1", null);
            }
        }

        return -1;
    }

    /**
     * Delete a message by messageId.
     *
     * @param cid custom conversationId
     * @param mid messageId
     * @return delete count
     */
    protected int delete(final String cid, final long mid) {

        String database;
        int count = 0;

        // Removes the rows whose mid equals the given id; the count stays 0 when cid is empty or
        // no database handle is available.
        if (!TextUtils.isEmpty(cid)) {
            database = getReadableDatabase();
            if (database != null) {
                count =
                    DBManager.getInstance()
                             .delete(database, MessageEntry.class, SQL.getTableName(cid), "mid=?",
                                     new String[]{Long.toString(mid)});
            }
        }

        return count;
    }

    /**
     * Delete messages by mids
     *
     * @param cid  custom conversationId
     * @param mids messageIds
     * @return int delete count
     */
    protected int deleteByMids(final String cid, List<Long> mids) {

        String database;
        int count = 0;

        database = getReadableDatabase();

        // A missing database, empty cid, or null or empty list leaves the count at 0; otherwise
        // the list size picks one of two strategies.
        if (database != null && !TextUtils.isEmpty(cid) && mids != null && !mids.isEmpty()) {

            // Above 990 ids each mid gets its own delete inside one transaction, so count here is
            // the number of ids that removed at least one row, not the total number of rows
            // removed.
            if (mids.size() > 990) {
                // => delete 多的时候，不用 where.. in 的方式了
                // => 在一个事务里面循环删除
                DBManager.getInstance().beginTransaction(database);
                try {
                    int r;
                    for (Long mid : mids) {
                        r = DBManager.getInstance().delete(database, MessageEntry.class,
                            SQL.getTableName(cid), "mid=?", new String[]{Long.toString(mid)});
                        if (r > 0) {
                            count++;
                        }
                    }
                    // Reached only after every per-id delete has run; if a delete throws, this is
                    // skipped and endTransaction still runs in the finally block.
                    DBManager.getInstance().setTransactionSuccessful(database);
                } finally {
                    DBManager.getInstance().endTransaction(database);
                }
            } else {
                StringBuilder where = new StringBuilder();
                // Up to 990 ids go into one "mid IN (?,...)" delete, and count is the row count
                // that this single delete reports.
                String[] args = buildWhereClause(mids, where);
                count = DBManager.getInstance()
                        .delete(database, MessageEntry.class, SQL.getTableName(cid), where.toString(), args);
            }
        }

        return count;
    }

    /**
     * Insert multiple {@link MessageImpl}, or insert single {@link MessageImpl} if {@link
     * Collection<MessageImpl>} only has one {@link MessageImpl} object.
     *
     * @param cid        custom conversationId
     * @param wkMessages messages to insert
     * @return inserted {@link MessageImpl}
     */
    protected ArrayList<MessageImpl> bulkInsert(final String cid, final Collection<MessageImpl> wkMessages)
            throws WKException {

        String database;
        SQLiteStatement stmt = null;
        ArrayList<MessageImpl> resolvedInserts;

        // Unlike the read paths, a missing writable database throws here instead of returning an
        // empty result.
        database = getWritableDatabase();

        if (database == null) {
            throw new WKException("database not writable");
        }

        // A null collection or an empty cid returns null rather than an empty list; an empty
        // collection returns an empty list after an empty transaction.
        if (wkMessages != null && !TextUtils.isEmpty(cid)) {

            String tableName = SQL.getTableName(cid);

            resolvedInserts = new ArrayList<>();

            // All inserts share one transaction and one compiled statement. A throw from any
            // insert skips setTransactionSuccessful, and the finally block closes the statement
            // before ending the transaction.
            DBManager.getInstance().beginTransaction(database);

            try {
                stmt = DBManager.getInstance()
                                .compileStatement(
                                        database,
                                        MessageEntry.class,
                                        DatabaseUtils.getInsertWithOnConflict(MessageEntry.class, tableName,
                                                                              4));
                // One entry object serves every message and is cleared after each insert, so
                // fields set for one message cannot carry over to the next, even when fillDBEntry
                // skips the content fields for a message without content.
                MessageEntry e = new MessageEntry();
                for (MessageImpl message : wkMessages) {
                    if (message != null) {
                        fillDBEntry(cid, message, e);
                        e.bindArgs(stmt);

                        long ret = stmt.executeInsert();
                        stmt.clearBindings();
                        e.clear();

                        // Only messages whose insert returned a positive row id go into the
                        // result; null elements and rows for which executeInsert returned 0 or
                        // less are left out.
                        if (ret > 0) {
                            resolvedInserts.add(message);
                        }
                    }
                }

                TraceUtil.logInfo("[TAG] MsgDB", "[DB] bInsert cid=" + cid + " sz=" + resolvedInserts.size());

                DBManager.getInstance().setTransactionSuccessful(database);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }

                DBManager.getInstance().endTransaction(database);
            }
        } else {
            resolvedInserts = null;
        }

        return resolvedInserts;
    }

    /**
     * Update single {@link MessageImpl}.
     *
     * @param cid       custom conversationId
     * @param wkMessage {@link MessageImpl}
     * @return count of updated row
     */
    protected int update(final String cid, final MessageImpl wkMessage) {

        String database;
        int count = 0;

        database = getWritableDatabase();
        // Rewrites every column built by fillContentValues, mid and cid included, on the row whose
        // mid equals the message's mMid, with conflict mode 4. The count stays 0 for an empty cid,
        // a null message or a missing database.
        if (database != null && !TextUtils.isEmpty(cid)) {
            if (wkMessage != null) {
                ContentValues value = buildContentValues(cid, wkMessage);
                if (value == null) {
                    count = 0;
                } else {
                    count =
                        DBManager.getInstance()
                                 .updateWithOnConflict(database, MessageEntry.class, SQL.getTableName(cid), value,
                                         SQL.WHERE_BY_MID, new String[]{Long.toString(wkMessage.mMid)},
                                         4);
                }
            }
        }

        return count;
    }

    /**
     * Applies a ContentValues built by the caller, possibly holding only some columns, to the row
     * matching mid, with no conflict mode; returns 0 when cid is empty or no database is
     * available.
     */
    protected int update(final String cid, long mid, ContentValues value) {

        String database;
        int count = 0;

        database = getWritableDatabase();
        if (database != null && !TextUtils.isEmpty(cid)) {
            count = DBManager.getInstance().update(database, MessageEntry.class, SQL.getTableName(cid), value,
                    SQL.WHERE_BY_MID, new String[]{Long.toString(mid)});
        }

        return count;
    }

    /**
     * Marks the given mids as read by setting isRead to the READ type value, with the same
     * empty-input rules as deleteByMids.
     */
    protected int updateReadStatus(final String cid, final List<Long> mids) {
        String database;
        int count = 0;

        database = getWritableDatabase();

        if (database != null && !TextUtils.isEmpty(cid) && mids != null && !mids.isEmpty()) {
            ContentValues value = new ContentValues();
            value.put("isRead", Message.ReadStatus.READ.typeValue());

            // Above 990 ids each update runs alone inside one transaction, and count tallies the
            // ids that matched at least one row; at or below 990, one IN-clause update returns its
            // own row count.
            if (mids.size() > 990) {
                DBManager.getInstance().beginTransaction(database);
                try {
                    int v;
                    for (Long mid : mids) {
                        v = DBManager.getInstance().update(database, MessageEntry.class, SQL.getTableName(cid),
                                value, SQL.WHERE_BY_MID, new String[]{Long.toString(mid)});
                        if (v > 0) {
                            count++;
                        }
                    }
                    DBManager.getInstance().setTransactionSuccessful(database);
                } finally {
                    DBManager.getInstance().endTransaction(database);
                }
            } else {
                StringBuilder where = new StringBuilder();
                String[] args = buildWhereClause(mids, where);
                count = DBManager.getInstance()
                        .update(database, MessageEntry.class, SQL.getTableName(cid), value, where.toString(), args);
            }
        }

        return count;
    }

    /**
     * Updates only unreadCount, totalCount, messageStatus and sentlocaltime on the row found by
     * senderId and localId, so no mid is needed. Unlike fillContentValues, it stores
     * mMessageStatus as given, without turning SENDING into OFFLINE.
     */
    protected int updateUnreadCountByLocalId(final String cid, final MessageImpl wkMessage) {

        String database;
        int count;

        database = getWritableDatabase();
        if (database != null && !TextUtils.isEmpty(cid) && wkMessage != null) {
            ContentValues value = new ContentValues();
            value.put("unreadCount", wkMessage.mUnreadCount);
            value.put("totalCount", wkMessage.mTotalCount);
            value.put("messageStatus", wkMessage.mMessageStatus.typeValue());
            value.put("sentlocaltime", wkMessage.mSentLocalTime);
            count =
                    DBManager.getInstance()
                            .update(database, MessageEntry.class, SQL.getTableName(cid), value,
                                    SQL.WHERE_BY_SENDERID_LOCALID,
                                    new String[]{String.valueOf(wkMessage.mSenderId), wkMessage.mLocalId});
        } else {
            count = 0;
        }

        return count;
    }

    /**
     * Query {@link List<MessageImpl>} by {@link ConversationImpl} and cursor mid.
     *
     * @param wkConversation {@link ConversationImpl}
     * @param cursor         cursor message
     * @param limit          count of list
     * @param isPullUp       true to query messages created after the cursor
     * @param contentType    message's content type, no condition if not positive
     * @param isInclude      if include cursor mid in query result
     * @param senderId       sender's id, no condition if {@code senderId == 0}
     * @return query result list
     */
    protected List<MessageImpl> listMessages(
            final ConversationImpl wkConversation,
            final MessageImpl cursor,
            int limit,
            final boolean isPullUp,
            int contentType, final boolean isInclude,
            long senderId) {

        String database;
        List<MessageImpl> resolvedQueries;

        database = getReadableDatabase();

        // A missing database, a null conversation or an empty conversation id yields an empty
        // list, not null.
        if (database == null || wkConversation == null || TextUtils.isEmpty(wkConversation.conversationId())) {
            resolvedQueries = new ArrayList<MessageImpl>();
        } else {
            // The cursor message supplies the time bound and the mid to exclude. Without a cursor,
            // a pull-down starts at Long.MAX_VALUE and a pull-up at 0, so every row passes the
            // time bound, and maskId stays 0.
            long maskTime = 0;
            long maskId = 0;
            if (cursor != null) {
                maskTime = cursor.mCreatedAt;
                maskId = cursor.mMid;
            } else {
                if (!isPullUp) {
                    // start from the newest message in database
                    maskTime = Long.MAX_VALUE;
                }
            }

            List<String> alist = new ArrayList<String>();
            alist.add(String.valueOf(maskTime));

            StringBuilder where = new StringBuilder(64);
            // Both time bounds are inclusive: pull-up selects createdAt>=maskTime and pull-down
            // createdAt<=maskTime, so rows sharing the cursor's timestamp are returned unless the
            // mid clause below excludes them.
            if (isPullUp) {
                where.append(SQL.WHERE_GREATER_TIME);
            } else {
                where.append(SQL.WHERE_LESSER_TIME);
            }

            // Each optional filter appends its clause and its argument in the same order, which
            // keeps the placeholders and alist aligned.
            if (contentType > 0) {
                where.append(" AND ");
                where.append(SQL.WHERE_BY_CONTENTTYPE);
                alist.add(String.valueOf(contentType));
            }

            // The cursor row is excluded by mid, so with a null cursor this clause becomes mid!=0.
            if (!isInclude) {
                where.append(" AND ");
                where.append(SQL.WHERE_NOT_EQUAL_MID);
                alist.add(String.valueOf(maskId));
            }

            if (senderId != 0) {
                where.append(" AND ");
                where.append(SQL.WHERE_BY_SENDERID);
                alist.add(String.valueOf(senderId));
            }

            // Builds a page string that starts at 0; for example, limit 0 gives "0, 20" from
            // DEFAULT_PAGE_SIZE, and limit 50 gives "0, 50".
            String offset = "0, ";
            if (limit <= 0) {
                offset += SQL.DEFAULT_PAGE_SIZE;
            } else {
                offset += limit;
            }

            // The ordering takes the page nearest the cursor: ascending for rows after it,
            // descending for rows before it.
            String ordering;
            if (isPullUp) {
                ordering = "createdAt ASC";
            } else {
                ordering = "createdAt DESC";
            }

            // Passing !isPullUp as ascend makes queryList reverse the descending pull-down rows,
            // so both directions return messages oldest first; rows read as 30, 20, 10 come back
            // as 10, 20, 30.
            resolvedQueries = queryList(database, where.toString(), alist.toArray(new String[alist.size()]), ordering,
                    offset, wkConversation, !isPullUp);
        }

        return resolvedQueries;
    }

    /**
     * Returns the conversation's row with the greatest createdAt, or null when cid is empty, no
     * database is available or the table has no rows; being static, it needs no instance.
     */
    public static MessageImpl queryLastMessage(final String cid, final ConversationImpl conversation) {

        String database;
        MessageImpl wkMessage = null;

        if (!TextUtils.isEmpty(cid)) {
            database = getReadableDatabase();
            if (database != null) {
                wkMessage =
                        queryObject(database, cid, null, null, "createdAt DESC",
                                "0, " + 1, conversation);
            }
        }

        return wkMessage;
    }

    /**
     * Query single {@link MessageImpl} by id.
     *
     * @param cid            custom conversationId
     * @param id             message id
     * @param conversation   {@link ConversationImpl}
     * @return a single {@link MessageImpl}
     */
    public MessageImpl query(final String cid, final long id, final ConversationImpl conversation) {

        String database;
        MessageImpl wkMessage = null;

        // Looks up one row by mid with a one-row page; returns null when cid is empty, no database
        // is available or no row matches.
        if (!TextUtils.isEmpty(cid)) {
            database = getReadableDatabase();
            if (database != null) {
                wkMessage =
                    queryObject(database, cid,
                        SQL.WHERE_BY_MID,
                        new String[]{Long.toString(id)},
                        null,
                        "0, 1",
                        conversation);
            }
        }

        return wkMessage;
    }

    /**
     * Query single {@link MessageImpl} by senderId and localId.
     *
     * @param cid            custom conversationId
     * @param senderId       sender's id
     * @param localId        {@link MessageImpl}'s localId
     * @param conversation   {@link ConversationImpl}
     * @return a single {@link MessageImpl}
     */
    protected MessageImpl queryByLocalId(final String cid,
                                      long senderId,
                                      final String localId,
                                      final ConversationImpl conversation) {

        String database;
        MessageImpl wkMessage = null;

        // Looks up one row by senderId and localId with a one-row page; returns null when cid is
        // empty, no database is available or nothing matches.
        if (!TextUtils.isEmpty(cid)) {
            database = getReadableDatabase();
            if (database != null) {
                wkMessage = queryObject(database, cid,
                        SQL.WHERE_BY_SENDERID_LOCALID,
                        new String[] { String.valueOf(senderId), localId },
                        null,
                        "0, 1",
                        conversation);
            }
        }

        return wkMessage;
    }

    /**
     * Queries all MessageEntry columns of the conversation table and converts only the first row.
     * The loop returns on its first pass, and the finally block closes the cursor even on that
     * early return.
     */
    private static MessageImpl queryObject(
            final String database,
            final String cid,
            final String where,
            final String[] args,
            final String ordering,
            final String offset,
            final ConversationImpl wkConversation) {

        Cursor cur = null;
        try {
            String table = SQL.getTableName(cid);
            String[] columnNames = DatabaseUtils.getColumnNames(MessageEntry.class);

            cur = DBManager.getInstance()
                    .query(database, MessageEntry.class, table, columnNames, where, args, ordering, offset);

            if (cur != null) {
                while (cur.moveToNext()) {
                    return fromCursor(cur, wkConversation);
                }
            }

            return null;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Converts every row of a query into messages that belong to wkConversation. When ascend is
     * true, each message is inserted at index 0, which reverses the cursor order; otherwise rows
     * keep that order. wkConversation must be non-null with an id, because the table name comes
     * from it.
     */
    private List<MessageImpl> queryList(
            final String database,
            final String where,
            final String[] args,
            final String ordering,
            final String offset,
            final ConversationImpl wkConversation,
            boolean ascend) {

        ArrayList<MessageImpl> wkMessages;
        Cursor cur = null;

        String table = SQL.getTableName(wkConversation.conversationId());

        wkMessages = new ArrayList<>(SQL.DEFAULT_PAGE_SIZE);
        try {
            String[] columnNames = DatabaseUtils.getColumnNames(MessageEntry.class);

            cur = DBManager.getInstance()
                    .query(database, MessageEntry.class, table, columnNames, where, args, ordering, offset);

            if (cur != null) {
                while (cur.moveToNext()) {
                    MessageImpl message = fromCursor(cur, wkConversation);
                    if (message != null) {
                        if (ascend) {
                            wkMessages.add(0, message);
                        } else {
                            wkMessages.add(message);
                        }
                    }
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return wkMessages;
    }

    /**
     * Query multiple {@link MessageImpl} by id list.
     *
     * @param wkConversation {@link ConversationImpl}
     * @param mids           list of message ids
     * @return list of {@link MessageImpl}
     */
    protected List<MessageImpl> queryByMids(final ConversationImpl wkConversation, final List<Long> mids) {
        List<MessageImpl> result;

        // Returns null rather than an empty list for a missing conversation, a null or empty id
        // list, or a missing database.
        if (wkConversation == null || TextUtils.isEmpty(wkConversation.conversationId())) {
            result = null;
        } else if (mids == null || mids.isEmpty()) {
            result = null;
        } else {
            String database = getReadableDatabase();

            if (database == null) {
                result = null;
            } else {
                int total = mids.size();

                // More than 990 ids are split into pages of 990 that are queried one after
                // another; for example, 2000 ids give pageCount (2000+989)/990 = 3, covering
                // ranges 0–990, 990–1980 and 1980–2000.
                if (total > 990) {
                    // page...
                    result = new ArrayList<>();
                    int pageCount = (total + 990 - 1) / 990;
                    int start;
                    int end;
                    for (int i = 0; i < pageCount; ++i) {
                        start = i * 990;
                        end = start + 990;
                        if (end > total) {
                            end = total;
                        }

                        // subList is a view over mids, and each page builds its own IN clause with
                        // at most 990 placeholders.
                        List<Long> subList = mids.subList(start, end);
                        StringBuilder where = new StringBuilder();
                        String[] args = buildWhereClause(subList, where);
                        // No ordering is requested, so within each page the rows come in the order
                        // the database returns them; pages are appended in the order of the id
                        // list, and the limit passed is the page size 990.
                        List<MessageImpl> resolvedQueries = queryList(database,
                                                                      where.toString(),
                                                                      args,
                                                                      null,
                                                                      String.valueOf(990),
                                                                      wkConversation,
                                                                      false);

                        if (resolvedQueries != null) {
                            result.addAll(resolvedQueries);
                        }
                    }
                } else {
                    // At or below 990 ids a single query runs, with its limit set to the number of
                    // ids.
                    StringBuilder where = new StringBuilder();
                    String[] args = buildWhereClause(mids, where);

                    List<MessageImpl> resolvedQueries = queryList(database, where.toString(), args, null,
                            String.valueOf(total), wkConversation, false);

                    result = resolvedQueries;
                }
            }
        }

        return result;
    }

    /**
     * Query messages count in database by conversationId.
     *
     * @param cid custom conversationId
     * @return messages count
     */
    protected int queryCountByCid(final String cid) {

        String database;
        int count = 0;

        if (TextUtils.isEmpty(cid)) {
            return 0;
        }

        database = getReadableDatabase();
        if (database == null) {
            return 0;
        }

        Cursor cur = null;
        try {
            // Reads COUNT(_id) from the conversation table: the first column of the first row is
            // the count, and 0 is returned when cid is empty, no database is available or the
            // cursor has no row.
            cur = DBManager.getInstance()
                    .query(database, MessageEntry.class, SQL.getTableName(cid),
                            SQL.COUNT_COLUMN, null, null, null, "0,1");
            if (cur != null) {
                while (cur.moveToNext()) {
                    return cur.getInt(0);
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return count;
    }

    /**
     * Counts the stored messages between two messages, signed by their order: negative when
     * message1 compares lower than message2, positive when higher, and 0 when they compare equal,
     * either is null, cid is empty or no database is available.
     */
    protected int getCompareOffset(
        String cid,
        Message message1,
        Message message2,
        Message.CreatorType creatorType) {

        if (TextUtils.isEmpty(cid)) {
            return 0;
        }

        if (message1 == null || message2 == null) {
            return 0;
        }

        String db = this.getReadableDatabase();
        if (db == null) {
            return 0;
        }

        int order = message1.compareTo(message2);
        if (order == 0) {
            return 0;
        }

        // The time range is inclusive at both ends and only message1 is excluded by mid, so
        // message2 and other messages sharing either timestamp are counted. Example: message1 at
        // 100 and message2 at 300, with stored rows at 100 (message1), 200 and 300 (message2). If
        // message1 compares lower, rows 200 and 300 are counted and the result is -2.
        boolean minus = false;
        StringBuilder where = new StringBuilder(32);
        // When message1 compares lower, its time is the lower bound and message2's time the upper
        // bound; otherwise the bounds swap roles, so one argument order fits both branches.
        if (order < 0) {
            minus = true;
            where.append(SQL.WHERE_GREATER_TIME)
                    .append(" AND ").append(SQL.WHERE_LESSER_TIME);
        } else {
            where.append(SQL.WHERE_LESSER_TIME)
                    .append(" AND ").append(SQL.WHERE_GREATER_TIME);
        }
        where.append(" AND ").append(SQL.WHERE_NOT_EQUAL_MID);

        String[] args;
        // A null creatorType counts messages from any creator; otherwise a fourth argument limits
        // the count to that creator type.
        if (creatorType == null) {
            args = new String[] {
                    Long.toString(message1.createdAt()),
                    Long.toString(message2.createdAt()),
                    Long.toString(message1.messageId())
            };
        } else {
            where.append(" AND ").append(SQL.WHERE_BY_CREATORTYPE);

            args = new String[] {
                    Long.toString(message1.createdAt()),
                    Long.toString(message2.createdAt()),
                    Long.toString(message1.messageId()),
                    Integer.toString(creatorType.typeValue())
            };
        }

        Cursor cur = null;
        try {
            String table = SQL.getTableName(cid);
            String[] columnNames = SQL.COUNT_COLUMN;
            // COUNT returns a single row, so neither the ordering nor the "0,1" page changes the
            // result.
            cur = DBManager.getInstance()
                    .query(db, MessageEntry.class, table, columnNames,
                            where.toString(), args,
                            "createdAt ASC", "0,1");
            if (cur != null && cur.moveToNext()) {
                int offset = cur.getInt(0);
                if (minus) {
                    return -offset;
                } else {
                    return offset;
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return 0;
    }

    /**
     * Finds the message |offset| positions after the given message (positive offset) or before it
     * (negative), in createdAt order and optionally within one creator type. Offset 0 returns the
     * given message itself; an empty cid, a null message or a missing database returns null.
     */
    protected Message getOffsetMessage(String cid,
                            Message message,
                            int offset,
                            Message.CreatorType creatorType,
                            boolean isContinued,
                            ConversationImpl conversation) {

        if (TextUtils.isEmpty(cid) || message == null) {
            message = null;  // Same as "return null;"
        } else {
            String db = this.getReadableDatabase();
            if (db == null) {
                message = null;
            } else {
                if (offset == 0) {
                    // do nothing
                } else {
                    // Requests exactly |offset| rows next to the message; for example, offset -3
                    // gives limit 3 with createdAt<=? AND mid!=?, newest first, and the third row
                    // is the answer.
                    int limit = Math.abs(offset);

                    String where;
                    String ordering;
                    if (offset > 0) {
                        where = SQL.WHERE_GREATER_TIME + " AND " + SQL.WHERE_NOT_EQUAL_MID;
                        ordering = "createdAt ASC";
                    } else {
                        where = SQL.WHERE_LESSER_TIME + " AND " + SQL.WHERE_NOT_EQUAL_MID;
                        ordering = "createdAt DESC";
                    }

                    String[] args;
                    // The creator-type argument comes last, after time and mid, to match the order
                    // of the clauses.
                    if (creatorType != null) {
                        where += " AND " + SQL.WHERE_BY_CREATORTYPE;
                        args = new String[] {
                                Long.toString(message.createdAt()),
                                Long.toString(message.messageId()),
                                Integer.toString(creatorType.typeValue())
                        };
                    } else {
                        args = new String[] {
                                Long.toString(message.createdAt()),
                                Long.toString(message.messageId())
                        };
                    }

                    Cursor cur = null;
                    try {
                        String table = SQL.getTableName(cid);
                        String[] columnNames = DatabaseUtils.getColumnNames(MessageEntry.class);
                        String limitOffset = "0, " + limit;
                        cur = DBManager.getInstance().query(db, MessageEntry.class,
                                                            table, columnNames, where, args, ordering, limitOffset);
                        // When fewer than limit rows exist, a search that is not continued returns
                        // null, while a continued search takes the last row found. A continued
                        // search that finds no rows returns the given message unchanged, because
                        // message is not reassigned on that path.
                        if (cur == null)
                        {
                            message = null;
                        }
                        else if (isContinued || cur.getCount() == limit)
                        {
                            // 这里不在查询至少 limit 条件的时候，不进行逐减查询.
                            if (cur.moveToLast())
                            {
                                // moveToLast takes the row farthest from the starting message,
                                // since rows are ordered outward from it.
                                message = fromCursor(cur, conversation);
                            }
                            else if (!isContinued)
                            {
                                message = null;
                            }
                        }
                        else
                        {
                            message = null;
                        }
                    }
                    finally
                    {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                }
            }
        }

        return message;
    }
    
    // =========================================================================
    private String[] buildWhereClause(List<Long> mids, StringBuilder where) {

        // Appends "mid IN (?,?,...)" to where and returns the matching argument array; mids must
        // not be empty, since the first element is read unconditionally. The first id always gets
        // a placeholder through Utils.longValue, while later null ids are skipped with their
        // placeholder: [5, null, 7] gives "mid IN (?,?)" with args "5" and "7".
        int sz = mids.size();
        List<String> args = new ArrayList<String>(sz);
        
        where.append("mid").append(" IN (");
        where.append("?");
        args.add(Long.toString(Utils.longValue(mids.get(0))));
        
        Long id;
        for (int i = 1; i < sz; ++i) {
            id = mids.get(i);
            if (id == null) {
                continue;
            }
            
            args.add(Long.toString(id));
            where.append(",").append("?");
        }
        
        where.append(")");
        
        return args.toArray(new String[args.size()]);
    }
    

    /**
     * Returns null for a null message; otherwise returns a new map filled with every stored column
     * of the message.
     */
    public static ContentValues buildContentValues(final String cid, final MessageImpl wkMessage) {
        if (wkMessage == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        fillContentValues(cid, wkMessage, values);
        return values;
    }

    /**
     * Writes the message's columns into values under their column names; a null message leaves
     * values untouched.
     */
    public static void fillContentValues(final String cid, final MessageImpl wkMessage, ContentValues values) {
        if (wkMessage == null) {
            return;
        }

        values.put("cid", cid);
        values.put("localId", wkMessage.mLocalId);
        values.put("mid", wkMessage.mMid);
        values.put("senderId", wkMessage.mSenderId);
        values.put("type", wkMessage.mMessageType.typeValue());
        values.put("creatorType", wkMessage.mCreatorType.typeValue());
        values.put("createdAt", wkMessage.mCreatedAt);
        values.put("lastModify", wkMessage.mLastModify);
        int status;
        // A message still marked SENDING is stored as OFFLINE, the same rule fillDBEntry applies.
        if (wkMessage.mMessageStatus == Message.MessageStatus.SENDING) {
            status = Message.MessageStatus.OFFLINE.typeValue();
        } else {
            status = wkMessage.mMessageStatus.typeValue();
        }
        values.put("messageStatus", status);
        values.put("unreadCount", wkMessage.mUnreadCount);
        values.put("totalCount", wkMessage.mTotalCount);
        // A message without content puts neither contentType nor content, so an update with these
        // values leaves the stored content columns as they are.
        if (wkMessage.mMessageContent != null) {
            values.put("contentType", wkMessage.mMessageContent.type());
            values.put("content", wkMessage.mMessageContent.toString());
        }
        values.put("tag", wkMessage.mTag);
        values.put("extension", Utils.toJson(wkMessage.mExtension));
        values.put("memberTag", wkMessage.mPrivateTag);
        values.put("memberExtension", Utils.toJson(wkMessage.mPrivateExtension));
        values.put("isRead",
                wkMessage.mIsRead ? Message.ReadStatus.READ.typeValue() : Message.ReadStatus.UNREAD.typeValue());
        values.put("recall", wkMessage.mRecallStatus);
        values.put("sentlocaltime", wkMessage.mSentLocalTime);

        // The at-ids, template id, local extras and flag are packed into one JSON string for the
        // ext column; if building the JSON throws, the stack trace is printed and ext is left out
        // of values.
        try {
            JSONObject back = new JSONObject();
            back.put(ATIDS, Utils.toJson(wkMessage.mAtOpenIds));
            back.put(TEMPLATEID, wkMessage.mTemplateId);
            back.put(LOCAL_EXTRAS, Utils.toJson(wkMessage.mLocalExtras));
            back.put(FLAG, wkMessage.mFlag);
            values.put("ext", back.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Mirrors fillContentValues field by field but writes into a MessageEntry for binding to a
     * compiled statement. The inserts use this method and update uses the other, so both must
     * change together.
     */
    public static void fillDBEntry(final String cid, final MessageImpl wkMessage, MessageEntry entry) {
        if (wkMessage == null) {
            return;
        }

        entry.cid = cid;
        entry.localId = wkMessage.mLocalId;
        entry.mid = wkMessage.mMid;
        entry.senderId = wkMessage.mSenderId;
        entry.type = wkMessage.mMessageType.typeValue();
        entry.creatorType = wkMessage.mCreatorType.typeValue();
        entry.createdAt = wkMessage.mCreatedAt;
        entry.lastModify = wkMessage.mLastModify;
        entry.messageStatus = wkMessage.mMessageStatus == Message.MessageStatus.SENDING ?
                Message.MessageStatus.OFFLINE.typeValue() : wkMessage.mMessageStatus.typeValue();
        entry.unreadCount = wkMessage.mUnreadCount;
        entry.totalCount = wkMessage.mTotalCount;
        // Content fields are set only when content exists, so a reused entry has to be cleared
        // between messages, as bulkInsert does.
        if (wkMessage.mMessageContent != null) {
            entry.contentType = wkMessage.mMessageContent.type();
            entry.content = wkMessage.mMessageContent.toString();
        }
        entry.tag = wkMessage.mTag;
        entry.extension = Utils.toJson(wkMessage.mExtension);
        entry.memberTag = wkMessage.mPrivateTag;
        entry.memberExtension = Utils.toJson(wkMessage.mPrivateExtension);
        entry.isRead = wkMessage.mIsRead ? Message.ReadStatus.READ.typeValue() : Message.ReadStatus.UNREAD.typeValue();
        entry.recall = wkMessage.mRecallStatus;
        entry.sentLocalTime = wkMessage.mSentLocalTime;

        // The ext JSON holds the same four keys as in fillContentValues; on a JSONException,
        // entry.ext keeps whatever value it had before.
        try {
            JSONObject object = new JSONObject();
            object.put(ATIDS, Utils.toJson(wkMessage.mAtOpenIds));
            object.put(TEMPLATEID, wkMessage.mTemplateId);
            object.put(FLAG, wkMessage.mFlag);
            object.put(LOCAL_EXTRAS, Utils.toJson(wkMessage.mLocalExtras));
            entry.ext = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds a message from the current cursor row by column position, so the cursor must come
     * from a query over DatabaseUtils.getColumnNames(MessageEntry.class) whose order matches the
     * reads below.
     */
    public static MessageImpl fromCursor(Cursor cur, final ConversationImpl wkConversation) {
        if (cur == null) {
            return null;
        }

        MessageImpl wkMessage = MessageImpl.newInstance();
        // index starts at 1 and is pre-incremented, so the first read is column 2, past _id and
        // cid.
        int index = 1;
        wkMessage.mConversation = wkConversation;
        // skip columns: _id, cid
        wkMessage.mLocalId = cur.getString(++index);
        wkMessage.mMid = cur.getLong(++index);
        wkMessage.mSenderId = cur.getLong(++index);
        wkMessage.mMessageType = Message.MessageType.fromValue(cur.getInt(++index));
        wkMessage.mCreatorType = Message.CreatorType.fromValue(cur.getInt(++index));
        wkMessage.mCreatedAt = cur.getLong(++index);
        wkMessage.mLastModify = cur.getLong(++index);
        wkMessage.mMessageStatus = Message.MessageStatus.fromValue(cur.getInt(++index));
        wkMessage.mUnreadCount = cur.getInt(++index);
        wkMessage.mTotalCount = cur.getInt(++index);
        // Both arguments advance index and Java evaluates them left to right, so contentType comes
        // from one column and content from the next.
        wkMessage.mMessageContent = MessageContentImpl.fromString(cur.getInt(++index), cur.getString(++index));
        wkMessage.mTag = cur.getInt(++index);
        wkMessage.mExtension = Utils.fromJson(cur.getString(++index));
        wkMessage.mPrivateTag = cur.getLong(++index);
        wkMessage.mPrivateExtension = Utils.fromJson(cur.getString(++index));
        // Any stored value other than the READ type value, including UNREAD, reads as not read.
        wkMessage.mIsRead = (cur.getInt(++index) == Message.ReadStatus.READ.typeValue()) ? true : false;
        try {
            // The ext column's index is taken before parsing, so a malformed JSON string still
            // leaves recall and sentlocaltime reading the right columns. Missing keys fall back to
            // 0 from optInt and to an empty string from optString.
            String s = cur.getString(++index);
            if (s != null) {
                JSONObject object = new JSONObject(s);
                String atIds = object.optString(ATIDS);
                wkMessage.mAtOpenIds = MessageConverter.stringToLongKeyMap(atIds);
                wkMessage.mTemplateId = object.optInt(TEMPLATEID);
                wkMessage.mLocalExtras = Utils.fromJson(object.optString(LOCAL_EXTRAS));
                wkMessage.mFlag = object.optInt(FLAG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        wkMessage.mRecallStatus = cur.getInt(++index);
        wkMessage.mSentLocalTime = cur.getLong(++index);
        // doAfter is called only after every field, including those from ext, has been assigned.
        wkMessage.doAfter();

        return wkMessage;
    }

    /**
     * Customize SQL with specified conversationId.
     */
    public static final class SQL {

        /**
         * Page size that listMessages uses when limit is not positive, and the initial list
         * capacity in queryList; the field is not final.
         */
        public static int DEFAULT_PAGE_SIZE = 20;

        /**
         * Projection that makes a query return the row count as its only column.
         */
        public static final String[] COUNT_COLUMN = new String[] { "COUNT(_id)" };

        public static final String TABLE_PREFIX = "tbmsg_";

        /**
         * Inclusive upper time bound; listMessages, getCompareOffset and getOffsetMessage depend
         * on ties being included.
         */
        public static final String WHERE_LESSER_TIME = "createdAt<=?";

        /**
         * Inclusive lower time bound, paired with WHERE_LESSER_TIME for ranges.
         */
        public static final String WHERE_GREATER_TIME = "createdAt>=?";

        public static final String WHERE_NOT_EQUAL_MID = "mid!=?";

        public static final String WHERE_BY_MID = "mid=?";

        public static final String WHERE_BY_SENDERID = "senderId=?";

        public static final String WHERE_BY_SENDERID_LOCALID = "senderId=? AND localId=?";

        public static final String WHERE_BY_CONTENTTYPE = "contentType=?";

        public static final String WHERE_BY_CREATORTYPE = "creatorType=?";

        /**
         * Builds the table name for a conversation by replacing each ':' in cid with '_', so
         * "100:200" becomes "tbmsg_100_200"; cid must not be null.
         */
        public static String getTableName(String cid) {
            return TABLE_PREFIX + cid.replace(':', '_');
        }
    }
}
