/*
 * Stores conversations in the "tbconversation" table and each conversation's latest message in
 * "tblastmsg", reaching both through the DBManager singleton under the database name that
 * IMDatabase supplies. A ConversationImpl is written either as ContentValues (single insert or
 * update) or through a reused ConversationDBEntry bound to one compiled REPLACE statement (bulk
 * merge), and read back by fixed column index in fromCursor. Members are kept as a JSON array
 * string, and parentId, isParent and flag are packed into one JSON object in the extInfo column. A
 * full load reads every conversation first and then attaches last messages from a single scan of
 * tblastmsg. On the first full load for a user, it fills in missing last messages from the message
 * store and records that in preferences.
 */
package com.alibaba.wukong.im.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.base.IMDatabase;
import com.alibaba.wukong.im.base.WKException;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.message.MessageDs;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold no fields; every method fetches the database name again from IMDatabase. Most
 * methods return 0 or null when that name is null; queryConversationsFaster throws WKException
 * instead.
 */
public class ConversationDB extends IMDatabase {
    private static final String TAG = "ConversationDB";

    /**
     * Prefix of a preference key that has the current uid appended, so the last-message backfill
     * in fillLastMessages runs once per user rather than once per install.
     */
    private static final String FILL_LAST_MESSAGE = "FILL_LAST_MESSAGE";

    /**
     * Keys inside the extInfo JSON, shared by buildContentValues, fillDBEntry and fromCursor;
     * renaming one would stop existing rows from reading back their parent and flag values.
     */
    static final String PARENTID = "parentId";
    static final String ISPARENT = "isParent";
    static final String FLAG = "flag";

    /**
     * Package-private, so only code in this package creates instances.
     */
    ConversationDB() {
    }

    /**
     * Returns the value from insertWithOnConflict with CONFLICT_IGNORE, so a row that conflicts
     * with an existing one is kept rather than overwritten. Returns 0 without touching the
     * database when the name or the conversation is null.
     */
    protected long insert(ConversationImpl conversation) {
        long count = 0;
        String db = getWritableDatabase();
        if (db != null && conversation != null) {
            ContentValues contentValues = buildContentValues(conversation);
            if (contentValues != null) {
                count = DBManager.getInstance().insertWithOnConflict(db, ConversationDBEntry.class,
                        "tbconversation", contentValues, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
        return count;
    }

    /**
     * Rewrites every column that buildContentValues produces, matched on mCid. The members column
     * is not among them, so it keeps its stored value; updateMembers changes it.
     */
    protected int update(ConversationImpl conversation) {
        int count = 0;
        String db = getWritableDatabase();
        if (db != null && conversation != null) {
            ContentValues contentValues = buildContentValues(conversation);
            if (contentValues != null) {
                count = DBManager.getInstance().updateWithOnConflict(db, ConversationDBEntry.class,
                        "tbconversation", contentValues, SQL.WHERE_BY_CID,
                        new String[]{conversation.mCid}, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
        return count;
    }

    // update with cid
    protected int update(String cid, ContentValues contentValues) {
        // Partial update: only the columns present in contentValues change. An empty cid or empty
        // values returns 0 with no query.
        int count = 0;
        String db = getWritableDatabase();
        if (db != null && !TextUtils.isEmpty(cid)
                && contentValues != null && contentValues.size() != 0) {
            count = DBManager.getInstance().update(db, ConversationDBEntry.class,
                    "tbconversation", contentValues, SQL.WHERE_BY_CID,
                    new String[]{cid});
        }
        return count;
    }

    /**
     * Returns the number of updated rows on the IN-clause path, but the number of cids that
     * matched at least one row on the one-by-one path.
     */
    protected int update(String[] cids, ContentValues contentValues) {
        int count = 0;
        String db = getWritableDatabase();
        if (db != null && cids != null && cids.length != 0
                && contentValues != null && contentValues.size() != 0) {
            // 990 keeps the placeholder count under SQLite's usual limit of 999 bound parameters.
            // For example, 1000 cids become 1000 single-row updates inside one transaction.
            if (cids.length > 990) {
                // too many arguments for one IN clause, update one by one
                DBManager.getInstance().beginTransaction(db);
                try {
                    for (String cid : cids) {
                        int c = DBManager.getInstance().update(db, ConversationDBEntry.class,
                                "tbconversation", contentValues, SQL.WHERE_BY_CID,
                                new String[]{cid});
                        if (c > 0) {
                            // Counts cids, not rows, so a cid that matches several rows still adds
                            // only one.
                            count ++;
                        }
                    }
                    // Reached only if every update returned. An exception skips this line, and
                    // endTransaction in the finally block then closes the transaction without the
                    // success mark.
                    DBManager.getInstance().setTransactionSuccessful(db);
                } finally {
                    DBManager.getInstance().endTransaction(db);
                }
            } else {
                // The builder starts empty because buildWhereClause appends to it rather than
                // resetting it.
                StringBuilder whereClause = new StringBuilder();
                String[] whereArgs = buildWhereClause(cids, whereClause);
                count = DBManager.getInstance().update(db, ConversationDBEntry.class,
                        "tbconversation", contentValues,
                        whereClause.toString(), whereArgs);
            }
        }
        return count;
    }

    /**
     * update table all with values
     */
    protected int updateAll(ContentValues contentValues) {
        int count = 0;
        String db = getWritableDatabase();
        if (db != null && contentValues != null && contentValues.size() != 0) {
            count = DBManager.getInstance().update(db, ConversationDBEntry.class,
                    "tbconversation", contentValues, null, null);
        }
        return count;
    }

    /**
     * Callers must pass at least one cid, because the first one is bound without a check.
     * whereArgs holds one argument per placeholder, so three cids give "cid IN (?,?,?)" with three arguments.
     */
    private String[] buildWhereClause(String[] cids, StringBuilder whereClause) {
        List<String> whereArgs = new ArrayList<String>(cids.length);

        whereClause.append("cid").append(" IN (");
        // cids must > 0
        whereClause.append("?");
        // Added even when empty, unlike the later cids, so an empty first cid still produces one
        // placeholder.
        whereArgs.add(cids[0]);
        for (int i = 1; i < cids.length; i++) {
            String cid = cids[i];
            if (!TextUtils.isEmpty(cid)) {
                whereArgs.add(cid);
                whereClause.append(",");
                whereClause.append("?");
            }
        }
        whereClause.append(")");
        return whereArgs.toArray(new String[whereArgs.size()]);
    }

    /**
     * Replace the given conversations in one transaction
     */
    protected int bulkMerge(List<ConversationImpl> conversations) {
        int count = 0;
        String db = getWritableDatabase();
        if (db != null && conversations != null && !conversations.isEmpty()) {
            DBManager.getInstance().beginTransaction(db);
            SQLiteStatement statement = null;
            try {
                // Built from ConversationDBEntry's columns, so a row whose key matches an existing
                // row replaces it instead of failing.
                statement = DBManager.getInstance().compileStatement(db, ConversationDBEntry.class,
                        DatabaseUtils.getReplaceStatement(ConversationDBEntry.class, "tbconversation"));

                ConversationDBEntry entry = new ConversationDBEntry();
                for (ConversationImpl conversation : conversations) {
                    if (conversation != null) {
                        fillDBEntry(conversation, entry);
                        entry.bindArgs(statement);
                        statement.execute();
                        // Clearing both the bindings and the entry keeps one conversation's values
                        // from carrying into the next row.
                        statement.clearBindings();
                        entry.clear(); // clear for next use
                        ++count;
                    }
                }
                DBManager.getInstance().setTransactionSuccessful(db);
            } catch (Exception e) {
                Log.e(TAG, "bulkMerge error " + e.getMessage());
                // Any failure resets the result to 0 even if some rows already ran, and the
                // success mark is skipped, so callers treat the whole batch as not stored.
                count = 0;
            } finally {
                // Closed before endTransaction, and only if compileStatement succeeded.
                if (statement != null) {
                    statement.close();
                }
                DBManager.getInstance().endTransaction(db);
            }
        }
        return count;
    }


    /**
     * Returns only the number of conversation rows removed. The matching tblastmsg row is deleted
     * only when a conversation row was actually found.
     */
    protected int delete(String cid) {
        int count = 0;
        if (!TextUtils.isEmpty(cid)) {
            String db = getReadableDatabase();
            if (db != null) {
                count = DBManager.getInstance().delete(db, ConversationDBEntry.class, "tbconversation", SQL.WHERE_BY_CID, new String[]{cid});
                if (count > 0) {
                    // conversation delete, then last message delete
                    deleteLastMessage(cid);
                }
            }
        }
        return count;
    }

    /**
     * Replaces one tblastmsg row per conversation inside a single transaction. It skips
     * conversations with an empty cid or no latest message and counts only replace calls that
     * returned more than 0. A failed cast propagates, and the finally block still ends the
     * transaction.
     */
    protected int bulkMergeLastMessage(List<ConversationImpl> conversations) {
        int count = 0;
        String db = getWritableDatabase();
        if (db != null && conversations != null && !conversations.isEmpty()) {
            DBManager.getInstance().beginTransaction(db);
            try {
                ContentValues values = new ContentValues();
                for (Conversation co : conversations) {
                    if (co != null) {
                        String cid = ((ConversationImpl) co).conversationId();
                        MessageImpl msg = (MessageImpl) ((ConversationImpl) co)
                                .latestMessage();
                        if (!TextUtils.isEmpty(cid) && msg != null) {
                            // The values object is shared across iterations, so it is cleared
                            // before MessageDs fills it for the next conversation.
                            values.clear();
                            MessageDs.fillContentValues(cid, msg, values);
                            long ret = DBManager.getInstance().replace(db, LastMessageEntry.class, "tblastmsg", values);
                            if (ret > 0) {
                                ++count;
                            }
                        }
                    }
                }
                DBManager.getInstance().setTransactionSuccessful(db);
            } finally {
                DBManager.getInstance().endTransaction(db);
            }
        }
        return count;
    }

    /**
     * Plain insert, used by the first-load backfill in fillLastMessages. mergeLastMessage is the
     * replacing variant.
     */
    public long insertLastMessage(String cid, Message message) {
        long count = 0;
        String db = getWritableDatabase();
        if (db != null && !TextUtils.isEmpty(cid) && message != null) {
            ContentValues values = MessageDs.buildContentValues(cid, (MessageImpl) message);
            if (values != null) {
                count = DBManager.getInstance().insert(db, LastMessageEntry.class, "tblastmsg", values);
            }
        }
        return count;
    }

    /**
     * Same values as insertLastMessage but written with replace, so a row that conflicts with an
     * existing one is swapped rather than rejected.
     */
    public long mergeLastMessage(String cid, Message message) {
        long count = 0;
        String db = getWritableDatabase();
        if (db != null && !TextUtils.isEmpty(cid) && message != null) {
            ContentValues values = MessageDs.buildContentValues(cid, (MessageImpl) message);
            if (values != null) {
                count = DBManager.getInstance().replace(db, LastMessageEntry.class, "tblastmsg", values);
            }
        }
        return count;
    }

    /**
     * Also called from delete after a conversation row is removed. Returns the number of tblastmsg
     * rows deleted.
     */
    public long deleteLastMessage(String cid) {
        long count = 0;
        if (!TextUtils.isEmpty(cid)) {
            String db = getReadableDatabase();
            if (db != null) {
                count = DBManager.getInstance().delete(db, LastMessageEntry.class, "tblastmsg",
                        SQL.WHERE_BY_CID, new String[]{cid});
            }
        }
        return count;
    }

    /**
     * Loads every conversation with no filter, ordering or limit. Last messages come from one
     * extra scan of tblastmsg rather than one query per conversation. A null cursor gives an empty
     * list.
     */
    protected List<ConversationImpl> queryConversationsFaster() throws WKException {
        String db = getReadableDatabase();
        if (db == null) {
            throw new WKException("database not readable");
        }

        Cursor cursor = DBManager.getInstance().query(db,
                ConversationDBEntry.class,
                "tbconversation",
                DatabaseUtils.getColumnNames(ConversationDBEntry.class),
                null,
                null,
                null,
                null);
        List<ConversationImpl> conversations = new ArrayList<ConversationImpl>();
        if (cursor != null) {
            int retCount = cursor.getCount();
            Log.v(TAG, "conv count " + retCount);
            try {
                ConversationImpl object;
                // Keyed by cid. If two rows share a cid, both stay in the list but only the later
                // one is in the map and receives a last message.
                Map<String, ConversationImpl> maps = new HashMap<String, ConversationImpl>(retCount);
                while (cursor.moveToNext()) {
                    object = ConversationDB.fromCursor(cursor);
                    if (object != null) {
                        conversations.add(object);
                        maps.put(object.conversationId(), object);
                    }
                }
                // Runs while the conversation cursor is still open; the conversation objects are
                // already built, so only the map is needed.
                fillLastMessages(db, maps);
            } finally {
                cursor.close();
            }
        }
        return conversations;
    }

    /**
     * Matching is by cid. Each conversation that gets a stored last message is removed from the
     * map, so after the scan the map holds only conversations without one, and only those are
     * backfilled.
     */
    private void fillLastMessages(String db, Map<String, ConversationImpl> conversations) {
        if (conversations != null && !conversations.isEmpty()) {
            Cursor cursor = DBManager.getInstance().query(db, LastMessageEntry.class, "tblastmsg",
                    DatabaseUtils.getColumnNames(LastMessageEntry.class), null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // Column 1 of tblastmsg holds the cid. This depends on the column order
                        // returned by DatabaseUtils.getColumnNames(LastMessageEntry.class).
                        String cid = cursor.getString(1);
                        // remove rather than get, so that matched conversations drop out of the
                        // map. Rows for cids not in the map are ignored.
                        ConversationImpl tmp = conversations.remove(cid);
                        if (tmp != null) {
                            tmp.mLastMessage = MessageDs.fromCursor(cursor, tmp);
                        }
                    }
                    String key = FILL_LAST_MESSAGE + IMContext.getInstance().getUid();
                    boolean fillLastMsg = IMModule.getInstance().getPrefsTools().getBoolean(key, false);
                    // first time
                    if (!fillLastMsg) {
                        try {
                            for (Map.Entry<String, ConversationImpl> entry : conversations.entrySet()) {
                                ConversationImpl tmp = entry.getValue();
                                if (tmp != null) {
                                    MessageImpl msg = MessageDs.queryLastMessage(tmp.mCid, tmp);
                                    if (msg != null) {
                                        tmp.mLastMessage = msg;
                                        insertLastMessage(tmp.mCid, msg);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "insert last message error " + e.getMessage());
                        }
                        // Set whether or not the backfill completed, so later loads for this uid
                        // only read tblastmsg.
                        IMModule.getInstance().getPrefsTools().setBoolean(key, true);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * The "0, 1" limit returns at most one row. The last message comes from tblastmsg only, with
     * no backfill from the message store. Returns null for an empty cid, an unavailable database
     * or no matching row.
     */
    protected ConversationImpl queryByCid(String cid) {
        ConversationImpl object = null;
        if (!TextUtils.isEmpty(cid)) {
            String db = getReadableDatabase();
            if (db != null) {
                Cursor cursor = DBManager.getInstance().query(db,
                        ConversationDBEntry.class,
                        "tbconversation",
                        DatabaseUtils.getColumnNames(ConversationDBEntry.class),
                        SQL.WHERE_BY_CID,
                        new String[]{cid},
                        null,
                        "0, 1");
                if (cursor != null) {
                    try {
                        if (cursor.moveToNext()) {
                            object = ConversationDB.fromCursor(cursor);
                            // Stays null when tblastmsg has no row for this cid.
                            object.mLastMessage = queryLastMessage(object.mCid, object);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
        return object;
    }

    /**
     * Reads at most one row and passes the conversation to MessageDs.fromCursor, which links the
     * message to it. Returns null when the cid is empty or no row exists.
     */
    protected MessageImpl queryLastMessage(String cid, ConversationImpl conversation) {
        MessageImpl message = null;
        if (!TextUtils.isEmpty(cid)) {
            String db = getReadableDatabase();
            if (db != null) {
                Cursor cursor = DBManager.getInstance().query(db, LastMessageEntry.class, "tblastmsg",
                        DatabaseUtils.getColumnNames(LastMessageEntry.class), SQL.WHERE_BY_CID,
                        new String[]{cid}, null, "0, 1");
                if (cursor != null) {
                    try {
                        if (cursor.moveToNext()) {
                            message = MessageDs.fromCursor(cursor, conversation);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
        return message;
    }

    /**
     * Replaces the whole members column with a fresh JSON array. A null or empty list changes
     * nothing and returns 0; deleteMembers is the way to clear the column.
     */
    protected int updateMembers(String cid, List<MemberRole> members) {
        int count = 0;
        String db = getWritableDatabase();
        if (db != null && !TextUtils.isEmpty(cid) && members != null && !members.isEmpty()) {
            ContentValues contentValues = new ContentValues();
            // For example, one member with openId 7 and role 1 is stored as
            // [{"openId":7,"role":1}].
            contentValues.put("members", membersToString(members));
            count = DBManager.getInstance().updateWithOnConflict(db, ConversationDBEntry.class, "tbconversation",
                    contentValues, SQL.WHERE_BY_CID, new String[]{cid},
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
        return count;
    }

    /**
     * Writes an empty string. stringToMembers turns that into null, so the conversation reads back
     * with mMembers null rather than an empty list.
     */
    protected int deleteMembers(String cid) {
        int count = 0;
        if (!TextUtils.isEmpty(cid)) {
            String db = getReadableDatabase();
            if (db != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("members", "");
                count = DBManager.getInstance().update(db, ConversationDBEntry.class, "tbconversation", contentValues, SQL.WHERE_BY_CID, new String[]{cid});
            }
        }
        return count;
    }

    /**
     * A null list gives null. Null members are skipped, and a member whose JSON put fails is
     * logged and left out of the array.
     */
    private static String membersToString(List<MemberRole> members) {
        String retValue = null;
        if (members != null) {
            JSONArray jsonArray = new JSONArray();
            for (MemberRole m : members) {
                if (m != null) {
                    try {
                        JSONObject o = new JSONObject();
                        o.put("openId", m.mOpenId);
                        o.put("role", m.mRole);
                        jsonArray.put(o);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            retValue = jsonArray.toString();
        }
        return retValue;
    }

    /**
     * Null or empty input gives null. Malformed JSON gives an empty list because the JSONArray
     * constructor throws before any member is added. Missing keys read as 0 through optLong and
     * optInt, so [{"openId":7}] yields one member with openId 7 and role 0.
     */
    private static List<MemberRole> stringToMembers(String str) {
        List<MemberRole> retValue = null;
        if (!TextUtils.isEmpty(str)) {
            retValue = new ArrayList<MemberRole>();
            try {
                JSONArray jsonArray = new JSONArray(str);
                int len = jsonArray.length();
                for (int i = 0; i < len; ++i) {
                    JSONObject o = jsonArray.optJSONObject(i);
                    MemberRole member = new MemberRole();
                    member.mOpenId = o.optLong("openId");
                    member.mRole = o.optInt("role");
                    retValue.add(member);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retValue;
    }

    /**
     * Must stay field-for-field in step with fillDBEntry and with the column indexes in
     * fromCursor. lastMid is 0 when there is no last message, and members are left to
     * updateMembers.
     */
    private static ContentValues buildContentValues(ConversationImpl conversation) {
        if (conversation == null) {
            return null;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("cid", conversation.mCid);
        contentValues.put("tag", conversation.mTag);
        contentValues.put("type", conversation.mConversationType);
        contentValues.put("title", conversation.mTitle);
        contentValues.put("lastMid", conversation.mLastMessage == null ? 0 : conversation.mLastMessage.messageId());
        contentValues.put("icon", conversation.mIcon);
        contentValues.put("unreadCount", conversation.mUnreadCount);
        contentValues.put("draftContent", conversation.mDraftText);
        // mStatus is dereferenced, so every conversation passed in needs a status.
        contentValues.put("status", conversation.mStatus.value);
        contentValues.put("memberCount", conversation.mTotalMemberCount);
        contentValues.put("ext", Utils.toJson(conversation.mExtension));
        contentValues.put("memberExt", Utils.toJson(conversation.mPrivateExtension));
        contentValues.put("createAt", conversation.mCreateAt);
        // Booleans are stored as 1 or 0. fromCursor treats only 1 as true.
        contentValues.put("isNotification", conversation.mIsNotification ? 1 : 0);
        contentValues.put("atStatus", conversation.mAtStatus ? 1 : 0);
        contentValues.put("desc", Utils.toJson(conversation.mLocalExtras));
        contentValues.put("top", conversation.mTop);
        contentValues.put("lastModify", conversation.mLastModify);
        contentValues.put("notificationSound", conversation.mNotificationSound);
        contentValues.put("authority", conversation.mAuthority);
        contentValues.put("memberLimit", conversation.mMemberLimit);
        contentValues.put("category", conversation.mGroupLevel);
        // Packs three fields into one column. For example, parentId "p", isParent true and flag 2
        // become an object with parentId "p", isParent 1 and flag 2. If a put throws, extInfo is
        // left out of the values, and an update then keeps the stored column.
        try {
            JSONObject json = new JSONObject();
            json.put(PARENTID, conversation.mParentId);
            json.put(ISPARENT, conversation.mIsParent ? 1 : 0);
            json.put(FLAG, conversation.mFlag);
            contentValues.put("extInfo", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        contentValues.put("ownerId", conversation.mOwnerId);

        return contentValues;
    }

    /**
     * Same mapping as buildContentValues, but onto a reused entry that bulkMerge clears between
     * rows. A null conversation leaves the entry untouched, and members are not set here.
     */
    private static void fillDBEntry(ConversationImpl conversation, ConversationDBEntry entry) {
        if (conversation != null) {
            entry.cid = conversation.mCid;
            entry.tag = conversation.mTag;
            entry.type = conversation.mConversationType;
            entry.title = conversation.mTitle;
            entry.lastMid = (conversation.mLastMessage == null ? 0 : conversation.mLastMessage.messageId());
            entry.icon = conversation.mIcon;
            entry.unreadCount = conversation.mUnreadCount;
            entry.draftContent = conversation.mDraftText;
            entry.status = conversation.mStatus.value;
            entry.memberCount = conversation.mTotalMemberCount;
            entry.ext = Utils.toJson(conversation.mExtension);
            entry.memberExt = Utils.toJson(conversation.mPrivateExtension);
            entry.createAt = conversation.mCreateAt;
            entry.isNotification = conversation.mIsNotification ? 1 : 0;
            entry.atStatus = conversation.mAtStatus ? 1 : 0;
            entry.desc = Utils.toJson(conversation.mLocalExtras);
            entry.top = conversation.mTop;
            entry.lastModify = conversation.mLastModify;
            entry.notificationSound = conversation.mNotificationSound;
            entry.authority = conversation.mAuthority;
            entry.memberLimit = conversation.mMemberLimit;
            entry.category = conversation.mGroupLevel;
            try {
                JSONObject json = new JSONObject();
                json.put(PARENTID, conversation.mParentId);
                json.put(ISPARENT, conversation.mIsParent ? 1 : 0);
                json.put(FLAG, conversation.mFlag);
                entry.extInfo = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            entry.ownerId = conversation.mOwnerId;
        }
    }

    /**
     * Reads by fixed index, so it depends on the column order that
     * DatabaseUtils.getColumnNames(ConversationDBEntry.class) returns. Indexes 0 and 5 are not
     * read, so lastMid is not restored; the last message is attached later from tblastmsg.
     */
    private static ConversationImpl fromCursor(Cursor cursor) {
        ConversationImpl object = null;
        if (cursor != null) {
            object = new ConversationImpl();
            object.mCid = cursor.getString(1);
            object.mTag = cursor.getLong(2);
            object.mConversationType = cursor.getInt(3);
            object.mTitle = cursor.getString(4);
            object.mIcon = cursor.getString(6);
            object.mUnreadCount = cursor.getInt(7);
            object.mDraftText = cursor.getString(8);
            // The stored integer is mapped back through ConversationStatus.fromValue, the reverse
            // of the status value written by buildContentValues.
            object.mStatus = Conversation.ConversationStatus.fromValue(cursor.getInt(9));
            object.mTotalMemberCount = cursor.getInt(10);
            object.mExtension = Utils.fromJson(cursor.getString(11));
            object.mPrivateExtension = Utils.fromJson(cursor.getString(12));
            object.mCreateAt = cursor.getLong(13);
            object.mIsNotification = (cursor.getInt(14) == 1);
            object.mAtStatus = (cursor.getInt(15) == 1);
            object.mLocalExtras = Utils.fromJson(cursor.getString(16));
            object.mTop = cursor.getLong(17);
            object.mLastModify  = cursor.getLong(18);
            object.mNotificationSound = cursor.getString(19);
            object.mAuthority = cursor.getInt(20);
            object.mMembers = stringToMembers(cursor.getString(21));
            object.mMemberLimit = cursor.getInt(22);
            object.mGroupLevel = cursor.getInt(23);
            try {
                String extInfo = cursor.getString(24);
                // A null extInfo leaves parentId, isParent and flag at their defaults. Missing
                // keys read as "" for parentId and 0 for the two integers.
                if (extInfo != null) {
                    JSONObject json = new JSONObject(extInfo);
                    object.mParentId = json.optString(PARENTID);
                    object.mIsParent = json.optInt(ISPARENT) == 1;
                    object.mFlag = json.optInt(FLAG);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Read with getInt from the last column, index 25.
            object.mOwnerId = cursor.getInt(25);
        }
        return object;
    }

    /**
     * WHERE_BY_CID takes exactly one argument, so every caller passes a one-element array holding
     * the cid.
     */
    public static final class SQL {
        public static final String WHERE_BY_CID = "cid=?";
        
        protected SQL() {
        }
    }
}
