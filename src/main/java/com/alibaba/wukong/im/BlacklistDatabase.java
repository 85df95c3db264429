/*
 * Persists blacklist entries in the tbblacklist table and maps rows back to BlacklistImpl. Each
 * read or write first asks the base class for a database name and gives up with null or 0 when
 * there is none; writes reuse one compiled replace statement inside one transaction.
 */
package com.alibaba.wukong.im;

import android.database.Cursor;
import android.util.Log;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;
import com.alibaba.wukong.im.base.IMDatabase;

import java.util.ArrayList;
import java.util.List;

public class BlacklistDatabase extends IMDatabase {
	private static final String TAG = BlacklistDatabase.class.getSimpleName();

	/**
	 * Reads column indexes 1, 2 and 3 as openId, status code and lastModify, so they must match
	 * the order DatabaseUtils.getColumnNames gives for BlacklistEntry; an unknown status code
	 * becomes NORMAL.
	 */
	public static BlacklistImpl fromCursor(Cursor c) {
		BlacklistImpl blacklistImpl = new BlacklistImpl();
		blacklistImpl.mOpenId = c.getLong(1);
		blacklistImpl.status = Blacklist.BlacklistStatus.fromValue(c.getLong(2));
		blacklistImpl.mLastModify = c.getLong(3);
		return blacklistImpl;
	}

	/**
	 * Lists only BLACKLISTING (0) and BOTH (2) rows, leaving out BLACKLISTED (1) and NORMAL (-1).
	 */
	protected List<BlacklistImpl> listPage(int offset, int count) {
		long status = Blacklist.BlacklistStatus.BLACKLISTING.getStatus();
		long statusOther = Blacklist.BlacklistStatus.BOTH.getStatus();

		return queryByStatus(offset, count, status, statusOther);
	}

	/**
	 * The limit "0,1" fetches at most one row; null means no database or no row for that openId.
	 */
	protected BlacklistImpl getByOpenId(long openId) {
		BlacklistImpl blacklistImpl = null;
		String databaseName = getReadableDatabase();
		if (databaseName == null) {
			return blacklistImpl;
		}

		Cursor c = DBManager.getInstance().query(databaseName, BlacklistEntry.class, "tbblacklist",
				DatabaseUtils.getColumnNames(BlacklistEntry.class), "openId=?", new String[] { Long.toString(openId) },
				null, "0,1");

		if (c != null) {
			try {
				if (c.moveToNext()) {
					blacklistImpl = fromCursor(c);
				}
			} finally {
				c.close();
			}
		}

		return blacklistImpl;
	}

	private List<BlacklistImpl> queryByStatus(long offset, int count, long status, long statusOther) {
		List<BlacklistImpl> blacklists = null;
		String databaseName = getReadableDatabase();
		if (databaseName == null) {
			return blacklists;
		}

		// A count of 0 or less falls back to 50, so offset 40 with count 0 gives "40, 50"; a null
		// cursor returns null, an empty result an empty list.
		String limit = offset + ", " + (count <= 0 ? 50 : count);
		String order = "lastModify" + " " + "DESC";

		Cursor c = DBManager.getInstance().query(databaseName, BlacklistEntry.class, "tbblacklist",
				DatabaseUtils.getColumnNames(BlacklistEntry.class), "status=? or status=?",
				new String[] { Long.toString(status), Long.toString(statusOther) }, order, limit);

		if (c != null) {
			try {
				blacklists = new ArrayList<BlacklistImpl>();
				while (c.moveToNext()) {
					BlacklistImpl blacklist = fromCursor(c);
					if (blacklist != null) {
						blacklists.add(blacklist);
					}
				}
			} finally {
				c.close();
			}
		}

		return blacklists;
	}

	/*
	 * Merge - return count of number merged
	 */
	public int bulkMerge(List<BlacklistImpl> blacklists) {
		int count = 0;
		String databaseName = getWritableDatabase();
		if (databaseName == null || blacklists == null || blacklists.isEmpty()) {
			return count;
		}

		DBManager.getInstance().beginTransaction(databaseName);
		SQLiteStatement stmt = null;
		try {
			stmt = DBManager.getInstance().compileStatement(databaseName, BlacklistEntry.class,
					DatabaseUtils.getReplaceStatement(BlacklistEntry.class, "tbblacklist"));
			BlacklistEntry entry = new BlacklistEntry();
			// One BlacklistEntry and one statement serve every row; bindings and entry are cleared
			// after each execute so one row's values cannot carry into the next. Null items are
			// skipped and not counted.
			for (BlacklistImpl blacklistImpl : blacklists) {
				if (blacklistImpl != null) {
					copyToEntry(blacklistImpl, entry);
					entry.bindArgs(stmt);
					stmt.execute();
					stmt.clearBindings();
					entry.clear();
					count += 1;
				}
			}
			DBManager.getInstance().setTransactionSuccessful(databaseName);
		} catch (Exception e) {
			// Any failure, including a null status reaching copyToEntry, resets count to 0 and
			// skips setTransactionSuccessful, so callers treat the whole batch as not written.
			Log.e(TAG, "bulkMerge error " + e.getMessage());
			count = 0;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			DBManager.getInstance().endTransaction(databaseName);
		}
		return count;
	}

	private void copyToEntry(BlacklistImpl blacklistImpl, BlacklistEntry entry) {
		if (blacklistImpl != null) {
			entry.openId = blacklistImpl.mOpenId;
			entry.status = blacklistImpl.status.getStatus();
			entry.lastModify = blacklistImpl.mLastModify;
		}
	}

}
