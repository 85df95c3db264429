/*
 * Turns the DBColumn fields of an entry class into a sorted column list, cached per class, and
 * builds SQL from it. The list's order sets the column names, the CREATE TABLE column order and
 * the insert placeholders. The insert forms leave out _id, so placeholder 1 is the first non-_id
 * column, the same order BaseEntry.bindArgs binds in. CREATE TABLE adds a UNIQUE clause from
 * DBUnique so REPLACE and INSERT OR IGNORE have a key to conflict on.
 */
package com.alibaba.bee;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds column lists and SQL from the DBColumn fields of an entry class.
 */
public class DatabaseUtils {

    /**
     * Column name that gets INTEGER PRIMARY KEY AUTOINCREMENT in CREATE TABLE and is left out of
     * insert column lists, so SQLite assigns it.
     */
    public static final String ID = "_id";

    /**
     * Names of SQLiteDatabase.CONFLICT_NONE (0) to CONFLICT_REPLACE (5).
     */
    private static final String[] CONFLICT_VALUES = new String[] {
            "", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"
    };

    /**
     * Guarded by synchronizing on the map itself. The cached lists are handed out shared, so
     * callers must not modify them.
     */
    private static final Map<Class<?>, List<Field>> sColumnFields = new HashMap<Class<?>, List<Field>>();

    private DatabaseUtils() {
    }

    /**
     * DBColumn fields of the class and its superclasses, ordered by sort.
     */
    static List<Field> getColumnFields(Class<?> clazz) {
        synchronized (sColumnFields) {
            List<Field> fields = sColumnFields.get(clazz);
            if (fields == null) {
                fields = new ArrayList<Field>();
                // getFields returns public fields, inherited ones included, so BaseTableEntry._id
                // shows up for every subclass. Annotated fields that are not public are not seen.
                for (Field field : clazz.getFields()) {
                    if (field.isAnnotationPresent(DBColumn.class)) {
                        fields.add(field);
                    }
                }
                Collections.sort(fields, new Comparator<Field>() {
                    @Override
                    public int compare(Field lhs, Field rhs) {
                        // Orders by ascending sort, e.g. 0, 1, 2. Collections.sort is stable, so
                        // fields with equal sort values keep getFields order, which the JDK does
                        // not specify.
                        return lhs.getAnnotation(DBColumn.class).sort() - rhs.getAnnotation(DBColumn.class).sort();
                    }
                });
                sColumnFields.put(clazz, fields);
            }
            return fields;
        }
    }

    /**
     * All column names in column order, _id first for entries that have it.
     */
    public static String[] getColumnNames(Class<?> clazz) {
        // For a class with _id (sort 0), name (1) and age (2), this gives {"_id", "name", "age"}.
        List<Field> fields = getColumnFields(clazz);
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i).getAnnotation(DBColumn.class).name();
        }
        return names;
    }

    /**
     * REPLACE INTO table(columns without _id) VALUES(?,...)
     */
    public static String getReplaceStatement(Class<?> clazz, String table) {
        return "REPLACE" + getInsertBody(clazz, table);
    }

    /**
     * INSERT OR &lt;conflict&gt; INTO table(columns without _id) VALUES(?,...); conflictAlgorithm
     * takes the SQLiteDatabase.CONFLICT_* values.
     */
    public static String getInsertWithOnConflict(Class<?> clazz, String table, int conflictAlgorithm) {
        // conflictAlgorithm indexes the array directly, so only 0 to 5 are accepted. For example,
        // 4 gives "INSERT OR IGNORE INTO t(name,age) VALUES(?,?)".
        return "INSERT" + CONFLICT_VALUES[conflictAlgorithm] + getInsertBody(clazz, table);
    }

    private static String getInsertBody(Class<?> clazz, String table) {
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        // For columns _id, name and age and table t, the loop builds " INTO t(name,age)
        // VALUES(?,?)". A comma goes before every column after the first.
        for (String name : getColumnNames(clazz)) {
            if (ID.equals(name)) {
                continue;
            }
            if (columns.length() > 0) {
                columns.append(',');
                values.append(',');
            }
            columns.append(name);
            values.append('?');
        }
        return " INTO " + table + "(" + columns + ") VALUES(" + values + ")";
    }

    /**
     * CREATE TABLE IF NOT EXISTS with the columns in order and the DBUnique key of the class.
     */
    public static String getCreateTableStatement(Class<?> clazz, String table) {
        // Each column's type comes from its field: _id maps to an autoincrement key, String to
        // TEXT, byte[] to BLOB, and anything else (long, int) to INTEGER. Example: "CREATE TABLE
        // IF NOT EXISTS t (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, age INTEGER, UNIQUE
        // (name))".
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        List<Field> fields = getColumnFields(clazz);
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            String name = field.getAnnotation(DBColumn.class).name();
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(name).append(' ');
            if (ID.equals(name)) {
                sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
            } else if (field.getType() == String.class) {
                sql.append("TEXT");
            } else if (field.getType() == byte[].class) {
                sql.append("BLOB");
            } else {
                sql.append("INTEGER");
            }
        }
        // The DBUnique names are copied in as written, without checking them against the columns.
        DBUnique unique = clazz.getAnnotation(DBUnique.class);
        if (unique != null) {
            sql.append(", UNIQUE (");
            for (int i = 0; i < unique.value().length; i++) {
                sql.append(i > 0 ? ", " : "").append(unique.value()[i]);
            }
            sql.append(')');
        }
        return sql.append(')').toString();
    }
}
