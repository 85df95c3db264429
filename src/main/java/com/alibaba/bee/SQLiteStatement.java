/*
 * Forwards each call to the platform SQLiteStatement it wraps. Bind indexes start at 1, matching
 * the placeholders DatabaseUtils writes. A statement can be bound, executed and rebound many
 * times, and close releases it.
 */
package com.alibaba.bee;

/**
 * Compiled statement handed out by DBManager.compileStatement.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement mStatement;

    /**
     * Package-private, so only DBManager.compileStatement creates one.
     */
    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindNull(int index) {
        mStatement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void bindBlob(int index, byte[] value) {
        mStatement.bindBlob(index, value);
    }

    public void clearBindings() {
        mStatement.clearBindings();
    }

    /**
     * For statements without a result, such as REPLACE when the row id is not needed.
     */
    public void execute() {
        mStatement.execute();
    }

    /**
     * @return row id of the inserted row, -1 when nothing was inserted
     */
    public long executeInsert() {
        return mStatement.executeInsert();
    }

    public void close() {
        mStatement.close();
    }
}
