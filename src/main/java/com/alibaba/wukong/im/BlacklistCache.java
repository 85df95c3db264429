/*
 * Front for BlacklistDatabase that puts bulk writes and paged reads behind one read-write lock, so
 * a page listing through this class cannot overlap a merge through it. A merge is a single
 * bulkMerge call that reports back the entries written, and page reads return only rows whose
 * status is BLACKLISTING or BOTH, newest first.
 */
package com.alibaba.wukong.im;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BlacklistCache {

	private ReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();

	private final int cacheSize = 512;
	private LinkedHashMap<Long, BlacklistImpl> cache;
	private BlacklistDatabase database;

	@SuppressWarnings("serial")
	public BlacklistCache() {
		database = new BlacklistDatabase();
		int initialCapacity = (int) Math.ceil(cacheSize / 0.75f) + 1;
		this.cache = new LinkedHashMap<Long, BlacklistImpl>(initialCapacity, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Long, BlacklistImpl> eldest) {
				// Remove Eldest Entry if map size is greater than cacheSize
				return size() > cacheSize;
			}
		};
	}

	/**
	 * Returns null when the input is null or empty, or when bulkMerge reports 0 rows; otherwise a
	 * new list of every non-null input, since a nonzero count means the whole batch was written.
	 */
	public ArrayList<BlacklistImpl> mergeBlacklists(List<BlacklistImpl> blacklists) {
		ArrayList<BlacklistImpl> followsChanged = null;
		if (blacklists == null || blacklists.isEmpty()) {
			TraceUtil.logError("[TAG] BlacklistCache bkMerge", "[CACH] Param follows null");
			return followsChanged;
		}

		TraceWrapper tw = null;
		try {
			mReadWriteLock.writeLock().lock();

			tw = TraceUtil.startTrace("[TAG] BlacklistCache bkMerge");
			tw.info("[CACH] bulk merge, sz=" + blacklists.size());

			int count = database.bulkMerge(blacklists);
			if (count != 0) {
				followsChanged = new ArrayList<BlacklistImpl>();
				for (BlacklistImpl blacklistImpl : blacklists) {
					if (blacklistImpl != null) {
						followsChanged.add(blacklistImpl);
					}
				}
			} else {
				tw.error("[CACH] bulk merge err");
			}

		} finally {
			mReadWriteLock.writeLock().unlock();
			TraceUtil.endTrace(tw);
		}

		return followsChanged;
	}

	public BlacklistImpl getBlacklist(long openId) {
		return database.getByOpenId(openId);
	}

	/**
	 * Counts below 1 get null, so the 50-row default inside BlacklistDatabase is never reached
	 * from here; listBlacklists(0, 20) returns up to the first 20 matching rows.
	 */
	public List<BlacklistImpl> listBlacklists(int offset, int count) {
		List<BlacklistImpl> blacklistList = null;
		if (count < 1) {
			TraceUtil.logError("[TAG] BlacklistCache ", "[CACH] getBlacklist");
			return blacklistList;
		}

		try {
			mReadWriteLock.readLock().lock();

			blacklistList = database.listPage(offset, count);
		} finally {
			mReadWriteLock.readLock().unlock();
		}

		return blacklistList;
	}
}
