package com.alibaba.bee;

import android.database.Cursor;

import java.lang.reflect.Field;

/**
 * A table row: public fields annotated with DBColumn, of type long, int, String or byte[]. Fields
 * are bound and read in column order.
 */
public abstract class BaseEntry {

    public static String[] getColumnNames(Class<?> clazz) {
        return DatabaseUtils.getColumnNames(clazz);
    }

    /**
     * Binds every column except _id, in column order, to match getReplaceStatement and
     * getInsertWithOnConflict.
     */
    public void bindArgs(SQLiteStatement statement) {
        int index = 1;
        for (Field field : DatabaseUtils.getColumnFields(getClass())) {
            if (DatabaseUtils.ID.equals(field.getAnnotation(DBColumn.class).name())) {
                continue;
            }
            Object value = get(field);
            if (value == null) {
                statement.bindNull(index);
            } else if (value instanceof String) {
                statement.bindString(index, (String) value);
            } else if (value instanceof byte[]) {
                statement.bindBlob(index, (byte[]) value);
            } else {
                statement.bindLong(index, ((Number) value).longValue());
            }
            index++;
        }
    }

    /**
     * Resets every column field to its default value.
     */
    public void clear() {
        for (Field field : DatabaseUtils.getColumnFields(getClass())) {
            Class<?> type = field.getType();
            if (!type.isPrimitive()) {
                set(field, null);
            } else if (type == long.class) {
                set(field, Long.valueOf(0));
            } else {
                set(field, Integer.valueOf(0));
            }
        }
    }

    /**
     * Reads the columns found in the cursor by name; columns the cursor lacks are left as they are.
     */
    public void fillWithCursor(Cursor cursor) {
        for (Field field : DatabaseUtils.getColumnFields(getClass())) {
            int index = cursor.getColumnIndex(field.getAnnotation(DBColumn.class).name());
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == String.class) {
                set(field, cursor.getString(index));
            } else if (type == byte[].class) {
                set(field, cursor.getBlob(index));
            } else if (type == long.class) {
                set(field, Long.valueOf(cursor.getLong(index)));
            } else {
                set(field, Integer.valueOf(cursor.getInt(index)));
            }
        }
    }

    private Object get(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void set(Field field, Object value) {
        try {
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
