/*
 * Static access to a name and value configuration table, stored as name, val and type rows in
 * tbwkconf. The database helpers from IMDatabase return an account id string that DBManager uses
 * to pick the database, and a null id makes both operations do nothing.
 */
package com.alibaba.wukong.im.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * definify db operation here
 * 
 */
public class WKConfDB extends IMDatabase {

    public static final String TYPE_CONVERSATION = "conversation";
    public static final String NAME_CONVERSATION_LOADED = "conversation_loaded";
    public static final String NAME_GROUP_CONVERSATION_LOADED = "group_conversation_loaded";

    /**
     * Holds the where clause used by queryByType, with the type bound as its one argument.
     */
    public static final class SQL {

        /**
         * where type = ?
         */
        public static final String WHERE_BY_TYPE = "type=?";

        protected SQL() {
        }
    }

    private WKConfDB() {
    }

    /**
     * insert wk config if the config name exists update it.
     * 
     * @param name config name
     * @param value config value
     * @param type config type
     * @return replace row id
     */
    public static long merge(String name, String value, String type) {
        long rowId = 0;
        // A null id, empty name or empty type skips the write and returns 0; the value is not
        // checked.
        String accountId = getWritableDatabase();
        if (accountId != null && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(type)) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("val", value);
            values.put("type", type);
            rowId = DBManager.getInstance().replace(accountId, WKConfEntry.class,
                    "tbwkconf", values);
        }
        return rowId;
    }

    public static List<WKConfEntry> queryByType(String type) {
        List<WKConfEntry> entries = null;
        // Returns null for an empty type, an unavailable database or a null cursor; an empty list
        // means no rows matched.
        if (!TextUtils.isEmpty(type)) {
            String accountId = getReadableDatabase();
            if (accountId != null) {
                Cursor cursor = DBManager.getInstance().query(accountId, WKConfEntry.class,
                        "tbwkconf", DatabaseUtils.getColumnNames(WKConfEntry.class),
                        WKConfDB.SQL.WHERE_BY_TYPE, new String[] {
                            type
                        }, null, null);
                if (cursor != null) {
                    entries = new ArrayList<WKConfEntry>();
                    try {
                        while (cursor.moveToNext()) {
                            WKConfEntry entry = new WKConfEntry();
                            // Columns are read by position, so getColumnNames for WKConfEntry must
                            // list name, value and type in this order.
                            entry.name = cursor.getString(0);
                            entry.value = cursor.getString(1);
                            entry.type = cursor.getString(2);
                            entries.add(entry);
                        }
                    } finally {
                        // Closing in finally releases the cursor even if reading a row throws.
                        cursor.close();
                    }
                }
            }
        }
        return entries;
    }

}
