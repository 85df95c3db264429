/*
 * Maps follow records to and from rows of the tbfollow table through DBManager, addressing the
 * database by the name IMDatabase supplies. Reads turn each cursor row into a FollowImpl with
 * cursorToFollow, which reads columns by position, so it depends on the column order
 * DatabaseUtils.getColumnNames gives for FollowEntity. Writes go through bulkMerge, which replaces
 * one row per follow inside a single transaction.
 */
package com.alibaba.wukong.im;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.wukong.im.base.IMDatabase;

import java.util.ArrayList;
import java.util.List;

public class FollowDatabase extends IMDatabase {

    private static final String TAG = FollowDatabase.class.getSimpleName();

	/**
	 * Cursor positions 1 to 4 are read as openId, status, tag and lastModify. Position 0 is not
	 * read.
	 */
	public static FollowImpl cursorToFollow(Cursor cursor) {
        FollowImpl follow = new FollowImpl();
        follow.mOpenId = cursor.getLong(1);
        follow.mStatus = Follow.FollowStatus.fromValue(cursor.getLong(2));
        follow.mTag = cursor.getLong(3);
        follow.mLastModify = cursor.getLong(4);
		
        return follow;
	}

    protected List<FollowImpl> queryFollowing(int offset, int count) {
        return queryByStatus(offset, count, Follow.FollowStatus.FOLLOWING.getStatus());
    }

    protected List<FollowImpl> queryFollowers(int offset, int count) {
        return queryByStatus(offset, count, Follow.FollowStatus.FOLLOWER.getStatus());
    }

    /**
     * Here the requested status and the both-way status added by queryByStatus are the same value,
     * so only both-way rows match.
     */
    protected List<FollowImpl> queryBothWayFollows(int offset, int count) {
        return queryByStatus(offset, count, Follow.FollowStatus.BOTHWAY_FOLLOW.getStatus());
    }

    /**
     * Returns the first row whose openId matches. It returns null when there is no readable
     * database name, when the cursor is null, or when no row matches. The limit "0,1" asks for at
     * most one row, and the loop breaks after reading it.
     */
    protected FollowImpl queryFollow(long openId) {
        FollowImpl follow = null;
        String databaseName = getReadableDatabase();
        if (databaseName != null) {
            Cursor cursor = DBManager.getInstance().query(databaseName, FollowEntity.class, "tbfollow",
                    DatabaseUtils.getColumnNames(FollowEntity.class),
                    "openId=?", new String[] { Long.toString(openId) }, null, "0,1");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        follow = cursorToFollow(cursor);
                        break;
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return follow;
    }

    // Both-way follows are always included alongside the requested status.
    private List<FollowImpl> queryByStatus(long offset, int count, long status) {
        String limit = null;
        List<FollowImpl> result = null;
        String databaseName = getReadableDatabase();
        if (databaseName == null) {
            return result;
        }

        // A count of zero or less falls back to a page of 50 rows.
        if (count <= 0) {
            count = 50;
        }
        // Uses SQLite's "offset, count" limit form. For example, offset 100 and count 20 give
        // "100, 20", which is rows 101 to 120 in newest-first lastModify order.
        limit = offset + ", " + count;

        String orderBy = "lastModify DESC";
        Cursor cursor = DBManager.getInstance().query(databaseName, FollowEntity.class, "tbfollow",
                DatabaseUtils.getColumnNames(FollowEntity.class),
                "status=? or status=?",new String[] { Long.toString(status),Long.toString(Follow.FollowStatus.BOTHWAY_FOLLOW.getStatus()) }, orderBy, limit);
        if (cursor != null) {
            result = new ArrayList<FollowImpl>();
            try {
                while (cursor.moveToNext()) {
                    FollowImpl follow = cursorToFollow(cursor);
                    if (follow != null) {
                        result.add(follow);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }
	
	/**
	 * Null entries are skipped. The count covers only the replace calls that returned a positive
	 * value. Any exception resets the count to 0, and the transaction then ends without
	 * setTransactionSuccessful having been called.
	 */
	public int bulkMerge(List<FollowImpl> follows) {
	        int result = 0;
	        
	        String databaseName = getWritableDatabase();
	        if (databaseName == null || follows == null || follows.isEmpty()) {
	            return result;
	        }
	        DBManager.getInstance().beginTransaction(databaseName);
	        try {
	            // One ContentValues object is reused for every row and cleared after each replace,
	            // so no key from one follow carries over into the next.
	            ContentValues values = new ContentValues();
	            for (FollowImpl follow : follows) {
	                if (follow == null) {
	                    continue;
	                }
	                fillContentValues(follow, values);
	                long ret = DBManager.getInstance().replace(databaseName, FollowEntity.class, "tbfollow", values);
	                if (ret > 0) {
	                    result++;
	                }
	                values.clear();
	            }
	            DBManager.getInstance().setTransactionSuccessful(databaseName);
	        } catch (Exception e) {
	            Log.e(TAG, "bulkMerge error " + e.getMessage());
	            result = 0;
	        } finally {
	            DBManager.getInstance().endTransaction(databaseName);
	        }

	        return result;
	}
	
	    private void fillContentValues(FollowImpl follow, ContentValues values) {
        if (follow == null) {
            return;
        }
        
        values.put("openId", Long.valueOf(follow.mOpenId));
        // mStatus must be non-null here, because getStatus is called on it directly.
        values.put("status", Long.valueOf(follow.mStatus.getStatus()));
        values.put("tag", Long.valueOf(follow.mTag));
        values.put("lastModify", Long.valueOf(follow.mLastModify));
    }
}
