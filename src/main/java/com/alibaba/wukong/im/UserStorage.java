/*
 * Stores UserEntity objects in the user table of the current account's database through DBManager.
 * Writes turn an entity into ContentValues with toValues and replace the row keyed by openId, so
 * every column is overwritten, null fields included. Reads run a limited query, fill one reused
 * UserEntry per cursor row and convert it with fromEntry. Each call looks up the database name
 * itself and gives 0 or null when none is available.
 */
package com.alibaba.wukong.im;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.wukong.im.base.IMDatabase;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user table (tbuser) of the logged-in account's database. Writes return how many rows they
 * wrote, 0 when no database is available.
 */
public class UserStorage extends IMDatabase {

    private static final String TAG = UserStorage.class.getSimpleName();
    private static final String TABLE = "tbuser";

    /**
     * Writes the whole entity, replacing the row of its openId.
     */
    public int merge(UserEntity user) {
        String databaseName = getWritableDatabase();
        if (databaseName == null || user == null) {
            return 0;
        }
        // replace returns a row id, and any value above 0 counts as one written row.
        long ret = DBManager.getInstance().replace(databaseName, UserEntry.class, TABLE, toValues(user));
        return ret > 0 ? 1 : 0;
    }

    /**
     * All rows in one transaction; null items are skipped.
     */
    public int bulkMerge(List<UserEntity> users) {
        int result = 0;
        String databaseName = getWritableDatabase();
        // A null or empty list returns 0 before any transaction is opened.
        if (databaseName == null || users == null || users.isEmpty()) {
            return result;
        }
        // All rows share one transaction, so either every replace commits or none do.
        DBManager.getInstance().beginTransaction(databaseName);
        try {
            for (UserEntity user : users) {
                if (user == null) {
                    continue;
                }
                long ret = DBManager.getInstance().replace(databaseName, UserEntry.class, TABLE, toValues(user));
                // A non-positive return is not counted but does not stop the loop. Example: three
                // users with one failed replace give 2.
                if (ret > 0) {
                    result++;
                }
            }
            DBManager.getInstance().setTransactionSuccessful(databaseName);
        } catch (Exception e) {
            Log.e(TAG, "bulkMerge error " + e.getMessage());
            // After an exception the transaction ends without being marked successful. Nothing is
            // kept, and 0 is reported even if earlier rows had been counted.
            result = 0;
        } finally {
            // Runs on both paths; the work is committed only if setTransactionSuccessful was
            // reached.
            DBManager.getInstance().endTransaction(databaseName);
        }
        return result;
    }

    /**
     * Updates the given columns of the openId's row; nothing to write gives 0.
     */
    public int update(long openId, ContentValues values) {
        String databaseName = getWritableDatabase();
        if (databaseName == null || values == null || values.size() == 0) {
            return 0;
        }
        // Keys must be UserEntry column names. The count returned is whatever DBManager.update
        // reports, 0 when no row has this openId.
        return DBManager.getInstance().update(databaseName, UserEntry.class, TABLE, values, "openId=?",
                new String[] { Long.toString(openId) });
    }

    public UserEntity queryByOpenId(long openId) {
        // Limit "0,1" means offset 0 and at most one row; openId is unique, so at most one matches
        // anyway.
        List<UserEntity> users = query("openId=?", new String[] { Long.toString(openId) }, null, "0,1");
        return users == null || users.isEmpty() ? null : users.get(0);
    }

    public UserEntity queryByMobile(String mobile) {
        // mobile is not a unique column and no order is given, so with several matches whichever
        // row comes first is returned.
        List<UserEntity> users = query("mobile=?", new String[] { mobile }, null, "0,1");
        return users == null || users.isEmpty() ? null : users.get(0);
    }

    /**
     * The most recently written rows first (a replace gives the row a new _id).
     */
    public List<UserEntity> queryLatest(int count) {
        // Example: count 20 gives the limit "0,20". In SQLite a negative count removes the upper
        // bound.
        return query(null, null, DatabaseUtils.ID + " DESC", "0," + count);
    }

    private List<UserEntity> query(String selection, String[] args, String orderBy, String limit) {
        String databaseName = getReadableDatabase();
        // null, not an empty list, when no database is available; the single-row lookups check for
        // both.
        if (databaseName == null) {
            return null;
        }
        Cursor cursor = DBManager.getInstance().query(databaseName, UserEntry.class, TABLE,
                DatabaseUtils.getColumnNames(UserEntry.class), selection, args, orderBy, limit);
        if (cursor == null) {
            return null;
        }
        List<UserEntity> users = new ArrayList<UserEntity>();
        try {
            // One entry is reused for all rows. clear() resets it before each fill so that a field
            // missing from a row cannot keep the previous row's value.
            UserEntry entry = new UserEntry();
            while (cursor.moveToNext()) {
                entry.clear();
                entry.fillWithCursor(cursor);
                users.add(fromEntry(entry));
            }
        } finally {
            // Closed in finally, so the cursor is released even when filling or converting a row
            // throws.
            cursor.close();
        }
        return users;
    }

    private static UserEntity fromEntry(UserEntry entry) {
        UserEntity user = new UserEntity();
        user.mOpenId = entry.openId;
        user.mTag = entry.tag;
        user.mNickname = entry.nickname;
        user.mAvatar = entry.avatar;
        user.mMobile = entry.mobile;
        user.mCountryCode = entry.countryCode;
        user.mRemark = entry.remark;
        // ext and remarkExt are stored as JSON text and parsed back into maps here.
        user.mExtension = Utils.fromJson(entry.ext);
        user.mGender = entry.gender;
        user.mBirthday = entry.birthday;
        user.mCity = entry.city;
        user.mAlias = entry.alias;
        user.mAliasPinyin = entry.aliasPinyin;
        user.mRemarkSound = entry.remarkSound;
        user.mRemarkExtension = Utils.fromJson(entry.remarkExt);
        return user;
    }

    /**
     * Every column is put, with null fields as SQL NULL, so a replace overwrites the whole row. A
     * null mCountryCode here clears a stored code, whereas UserEntity.mergeFrom keeps the old one.
     */
    private static ContentValues toValues(UserEntity user) {
        ContentValues values = new ContentValues();
        // openId is the unique key, so it decides which existing row a replace overwrites.
        values.put("openId", Long.valueOf(user.mOpenId));
        values.put("tag", Long.valueOf(user.mTag));
        values.put("nickname", user.mNickname);
        values.put("avatar", user.mAvatar);
        values.put("mobile", user.mMobile);
        values.put("countryCode", user.mCountryCode);
        values.put("remark", user.mRemark);
        values.put("ext", Utils.toJson(user.mExtension));
        values.put("gender", Integer.valueOf(user.mGender));
        values.put("birthday", Long.valueOf(user.mBirthday));
        values.put("city", user.mCity);
        values.put("alias", user.mAlias);
        values.put("aliasPinyin", user.mAliasPinyin);
        values.put("remarkSound", user.mRemarkSound);
        values.put("remarkExt", Utils.toJson(user.mRemarkExtension));
        return values;
    }
}
