/*
 * Opens one SQLite database per name on first request and keeps it for the life of the process,
 * behind a single lazily created instance. init must run first, because opening a database uses
 * the stored context. Each table operation first passes through getDatabase(dbName, entry, table),
 * which runs the entry's CREATE TABLE IF NOT EXISTS once per "database/table" key and then hands
 * the call to SQLiteDatabase. compileStatement finds the table by parsing the SQL text. The
 * transaction calls only fetch the connection and never create tables.
 */
package com.alibaba.bee;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens one SQLite database per name and creates an entry's table the first time it is used.
 */
public class DBManager {
    private static final String TAG = DBManager.class.getSimpleName();

    /**
     * Set by init; getDatabase dereferences it, so any database call before init throws a
     * NullPointerException.
     */
    private Context mContext;
    /**
     * A plain HashMap, read and written only inside the synchronized getDatabase(String); no
     * database opened here is ever closed by this class.
     */
    private final Map<String, SQLiteDatabase> mDatabases = new HashMap<String, SQLiteDatabase>();
    /**
     * tables already created, keyed by "database/table"
     */
    private final Set<String> mTables = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Private so the only instance is the one in InstanceHolder.
     */
    private DBManager() {
    }

    /**
     * InstanceHolder is initialized on the first access to it, so the instance is created on the
     * first call and not when DBManager is loaded.
     */
    public static DBManager getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Keeps the application context rather than the caller's, so no activity or service context is
     * held for the process lifetime.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * No cipher is bundled, so databases are always written in clear.
     */
    public void setCryptEnabled(boolean enabled) {
        // Neither value changes any state; only true has an effect, a logged warning.
        if (enabled) {
            Log.w(TAG, "crypt not supported, database stays plain");
        }
    }

    /**
     * The first call for a name opens or creates the file with MODE_PRIVATE and no cursor factory.
     * Later calls return the same SQLiteDatabase object.
     */
    private synchronized SQLiteDatabase getDatabase(String dbName) {
        SQLiteDatabase db = mDatabases.get(dbName);
        if (db == null) {
            db = mContext.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            mDatabases.put(dbName, db);
        }
        return db;
    }

    /**
     * Not synchronized: the CREATE runs outside the lock, so a thread waiting for the connection
     * another thread holds in a transaction does not keep that thread from the lock (deadlock).
     * IF NOT EXISTS makes a second CREATE from a racing thread harmless.
     */
    private SQLiteDatabase getDatabase(String dbName, Class<?> entry, String table) {
        SQLiteDatabase db = getDatabase(dbName);
        // The key joins both names; for example, dbName "chat.db" and table "msg" give
        // "chat.db/msg". It is added only after execSQL returns, so a CREATE that throws is tried
        // again on the next call.
        if (!mTables.contains(dbName + "/" + table)) {
            db.execSQL(DatabaseUtils.getCreateTableStatement(entry, table));
            mTables.add(dbName + "/" + table);
        }
        return db;
    }

    /**
     * Like every method below that takes a table, this one creates the table if needed and then
     * returns SQLiteDatabase's result: a row id (-1 on failure) for the insert forms and a row
     * count for update and delete.
     */
    public long insert(String dbName, Class<?> entry, String table, ContentValues values) {
        return getDatabase(dbName, entry, table).insert(table, null, values);
    }

    public long insertWithOnConflict(String dbName, Class<?> entry, String table, ContentValues values,
            int conflictAlgorithm) {
        return getDatabase(dbName, entry, table).insertWithOnConflict(table, null, values, conflictAlgorithm);
    }

    public long replace(String dbName, Class<?> entry, String table, ContentValues values) {
        return getDatabase(dbName, entry, table).replace(table, null, values);
    }

    public int update(String dbName, Class<?> entry, String table, ContentValues values, String whereClause,
            String[] whereArgs) {
        return getDatabase(dbName, entry, table).update(table, values, whereClause, whereArgs);
    }

    public int updateWithOnConflict(String dbName, Class<?> entry, String table, ContentValues values,
            String whereClause, String[] whereArgs, int conflictAlgorithm) {
        return getDatabase(dbName, entry, table).updateWithOnConflict(table, values, whereClause, whereArgs,
                conflictAlgorithm);
    }

    public int delete(String dbName, Class<?> entry, String table, String whereClause, String[] whereArgs) {
        return getDatabase(dbName, entry, table).delete(table, whereClause, whereArgs);
    }

    /**
     * groupBy and having are always null. The caller owns the returned cursor and must close it.
     */
    public Cursor query(String dbName, Class<?> entry, String table, String[] columns, String selection,
            String[] selectionArgs, String orderBy, String limit) {
        return getDatabase(dbName, entry, table).query(table, columns, selection, selectionArgs, null, null,
                orderBy, limit);
    }

    public SQLiteStatement compileStatement(String dbName, Class<?> entry, String sql) {
        // The table name comes from the SQL text so the CREATE runs before compiling, because
        // compiling against a missing table fails.
        return new SQLiteStatement(getDatabase(dbName, entry, tableOf(sql)).compileStatement(sql));
    }

    public void beginTransaction(String dbName) {
        // Gets the connection without any table check. Every beginTransaction must be matched by
        // endTransaction on the same thread, as SQLiteDatabase requires.
        getDatabase(dbName).beginTransaction();
    }

    public void setTransactionSuccessful(String dbName) {
        getDatabase(dbName).setTransactionSuccessful();
    }

    public void endTransaction(String dbName) {
        getDatabase(dbName).endTransaction();
    }

    /**
     * The table a statement from DatabaseUtils writes to: the word after INTO.
     */
    private static String tableOf(String sql) {
        // The search runs on an uppercased copy so a lowercase "into" also matches, while
        // substring takes the table name from the original text, case kept. Trace for "INSERT OR
        // IGNORE INTO msg(a) VALUES(?)": " INTO " is at 16, so start is 22. The '(' is at 25,
        // giving "msg". This relies on the "table(" shape that DatabaseUtils builds.
        int start = sql.toUpperCase().indexOf(" INTO ") + " INTO ".length();
        int end = sql.indexOf('(', start);
        return sql.substring(start, end).trim();
    }

    /**
     * Holder for the lazily created singleton.
     */
    static class InstanceHolder {
        static DBManager sInstance = new DBManager();
    }
}
