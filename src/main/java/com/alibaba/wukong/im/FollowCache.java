/*
 * Serializes work on the local follow table: mergeFollows and listFollows run their FollowDatabase
 * call while holding the write side of one shared ReentrantReadWriteLock, while getFollow queries
 * the database without taking the lock. Merges are also wrapped in a trace that is opened after
 * the lock is taken and closed in the same finally block that releases it.
 */
package com.alibaba.wukong.im;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FollowCache {

	private final int CACHE_SIZE = 512;
	
	private FollowDatabase mDatabase = new FollowDatabase();
	private LinkedHashMap<Long, FollowImpl> mCache;
	private ReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();

	public FollowCache() {
		
        // Sized so 512 entries stay under the 0.75 load factor: 512 / 0.75 = 682.67, the ceiling
        // is 683, and adding 1 gives 684, so the table need not resize before the cap is reached.
        int initialCapacity = (int) Math.ceil(CACHE_SIZE / 0.75f) + 1;
        // The third argument true orders entries by access, so removeEldestEntry drops the least
        // recently used entry once a put pushes the size past 512.
        mCache = new LinkedHashMap<Long, FollowImpl>(initialCapacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, FollowImpl> eldest) {
                return size() > CACHE_SIZE;
            }
        };		
	}

	/**
	 * Returns the number of rows the database reports as replaced. A null or empty list is logged
	 * as an error and returns 0 without taking the lock.
	 */
	public int mergeFollows(List<FollowImpl> follows) {
	      int result = 0;
	        
	        if (null == follows || follows.isEmpty()) {
	        	TraceUtil.logError("[TAG] FollowCache bkMerge","[CACH] Param follows null");
	            return result;
	        }
	        TraceWrapper traceWrapper = null;
			try {
				mReadWriteLock.writeLock().lock();
				traceWrapper =   TraceUtil.startTrace("[TAG] FollowCache bkMerge");
				traceWrapper.info("[CACH] bulk merge, sz=" + follows.size());
				
				result = mDatabase.bulkMerge(follows);
				// bulkMerge returns 0 both when no row was written and when it caught an
				// exception, so either case is recorded on the trace as an error.
				if (0 == result) {
					traceWrapper.error("[CACH] bulk merge err");
				} 
			}finally {
				mReadWriteLock.writeLock().unlock();
				// TraceUtil.endTrace ignores a null wrapper, which is what it gets when the block
				// exits before startTrace returns.
				TraceUtil.endTrace(traceWrapper);
			}

	    return result;
	}
	
	/**
	 * Reads straight from the database and does not take mReadWriteLock.
	 */
	public FollowImpl getFollow(long openId) {
		return mDatabase.queryFollow(openId);
	}

	/**
	 * A count below 1 is logged and returns null, so the database's fallback of 50 is never
	 * reached from here. Any status other than the three tested also leaves the result null.
	 */
	public List<FollowImpl> listFollows(int offset, int count, Follow.FollowStatus status) {
        List<FollowImpl> result = null;
        
        if (count < 1) {
        	TraceUtil.logError("[TAG] FollowCache getFollows","[CACH] Param status=" + status.getStatus());
            return result;
        }
        try {
			mReadWriteLock.writeLock().lock();
	        if (status == Follow.FollowStatus.FOLLOWER) {
	            result = mDatabase.queryFollowers(offset, count);
	        } else if (status == Follow.FollowStatus.FOLLOWING) {
	            result = mDatabase.queryFollowing(offset, count);
	        } else if (status == Follow.FollowStatus.BOTHWAY_FOLLOW) {
	            result = mDatabase.queryBothWayFollows(offset, count);
	        }
		} finally {
			mReadWriteLock.writeLock().unlock();
		}

        return result;
	}
}
