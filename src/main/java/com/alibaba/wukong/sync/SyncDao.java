/*
 * Persists queued sync requests in the tb_sync table of the database named by SyncRuntime,
 * converting between the in-memory SyncInfo and the SyncEntry row form. Rows are identified by
 * their operation and tag together: delete2 and update2 match on that pair, and getList reads rows
 * oldest first by time. Each method returns 0 or null when the database name is empty, and logs
 * database errors instead of throwing them, so a caller sees 0 for a write that failed.
 */
package com.alibaba.wukong.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * 异步操作数据库
 *
 */
public class SyncDao {

    /**
     * Returns the new row id from executeInsert, or 0 when the input is null, no database name is
     * set, or the insert throws; SyncTaskExecutor.enqueue treats only a positive id as success.
     */
    public static long insert(SyncInfo syncInfo) {
        long result = 0;

        String dbName = SyncRuntime.getInstance().getDbName();
        if (syncInfo == null || isEmptyName(dbName)) {
            return result;
        }

        SQLiteStatement statement = null;
        try {
            final Class<SyncEntry> clazz = SyncEntry.class;
            statement = DBManager.getInstance().compileStatement(dbName, clazz,
                    DatabaseUtils.getInsertWithOnConflict(clazz, "tb_sync", 4));

            final SyncEntry entry = new SyncEntry();
            copyToEntry(syncInfo, entry);
            entry.bindArgs(statement);
            result = statement.executeInsert();
            statement.clearBindings();
            entry.clear();

        } catch (Exception e) {
            Log.e("SyncDB", "insert error", e);
        } finally {
            if (statement != null) {
                // The statement is closed in the finally block, so it is released after an
                // exception as well as after a normal insert.
                statement.close();
            }
        }
        return result;
    }

    /**
     * Deletes every row whose operation and tag both equal those of syncInfo and returns the
     * deleted count; retry, time and payload play no part in the match.
     */
    public static int delete2(SyncInfo syncInfo) {
        int result = 0;

        String dbName = SyncRuntime.getInstance().getDbName();
        if (syncInfo == null || isEmptyName(dbName)) {
            return result;
        }
        try {
            //把数据库中对应的操作删除
            result = DBManager.getInstance().delete(dbName, SyncEntry.class,
                    "tb_sync", "operation=? AND tag=?",
                    new String[]{syncInfo.getOperation(), syncInfo.getTag()});

        } catch (Exception e) {
            Log.e("SyncDB", "delete error", e);
        }
        return result;
    }

    /**
     * Writes back only the retry column, for all rows sharing the operation and tag, and returns
     * the number of rows changed; a return of 0 also covers an error.
     */
    public static int update2(SyncInfo syncInfo) {
        int result = 0;

        String dbName = SyncRuntime.getInstance().getDbName();
        if (syncInfo == null || isEmptyName(dbName)) {
            return result;
        }
        try {
            final ContentValues values = new ContentValues();
            values.put("retry", syncInfo.getRetry());
            result = DBManager.getInstance().update(dbName, SyncEntry.class,
                    "tb_sync", values, "operation=? AND tag=?",
                    new String[]{syncInfo.getOperation(), syncInfo.getTag()});

        } catch (Exception e) {
            Log.e("SyncDB", "update error", e);
        }
        return result;
    }

    /**
     * Returns up to limit rows ordered by time ascending, so the oldest requests come first.
     * Yields null for a non-positive limit or a missing database name, an empty list when the
     * query gives no cursor, and, after an exception, whatever rows were collected before it.
     */
    public static List<SyncInfo> getList(int limit) {
        List<SyncInfo> list = null;

        String dbName = SyncRuntime.getInstance().getDbName();
        if (limit <= 0 || isEmptyName(dbName)) {
            return list;
        }

        Cursor cursor = null;
        try {
            list = new ArrayList<SyncInfo>();
            cursor = DBManager.getInstance().query(dbName, SyncEntry.class,
                    "tb_sync", SyncEntry.getColumnNames(SyncEntry.class),
                    null, null, "time ASC", "" + limit);
            if (cursor == null) {
                return list;
            }
            // One SyncEntry is reused for every row; toSyncInfo copies its fields out before
            // clear() resets it for the next row.
            SyncEntry entry = new SyncEntry();
            while (cursor.moveToNext()) {
                entry.fillWithCursor(cursor);
                list.add(toSyncInfo(entry));
                entry.clear();
            }
        } catch (Exception e) {
            Log.e("SyncDB", "getList error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    private static boolean isEmptyName(String dbName) {
        return TextUtils.isEmpty(dbName);
    }

    private static SyncInfo toSyncInfo(final SyncEntry syncEntry) {
        if (syncEntry == null) {
            return null;
        }

        SyncInfo info = new SyncInfo();
        info.operation = syncEntry.operation;
        info.tag = syncEntry.tag;
        info.payload = syncEntry.payload;
        info.headers = SyncArgsParser.parseHeaders(syncEntry.headers);
        info.time = syncEntry.time;
        info.mExtras = SyncArgsParser.parseExtras(syncEntry.extras);
        info.retry = syncEntry.retry;
        return info;
    }

    /**
     * Inverse of toSyncInfo: headers and extras are turned into strings by SyncArgsParser so the
     * entry holds them as strings; a null info leaves the entry untouched.
     */
    private static void copyToEntry(final SyncInfo info, final SyncEntry entry) {
        if (info == null) {
            return;
        }
        entry.operation = info.operation;
        entry.tag = info.tag;
        entry.payload = info.payload;
        entry.headers = SyncArgsParser.headersToString(info.headers);
        entry.time = info.time;
        entry.extras = SyncArgsParser.extrasToString(info.mExtras);
        entry.retry = info.retry;
    }
}
