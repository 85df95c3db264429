/*
 * Counts references to one trace id in three ways: a total count, a count per thread keyed by
 * thread id, and a separate transfer count. Every increment or decrement notifies all listeners,
 * which are shared across instances, on the calling thread while this object's lock is held. A
 * decrement at zero is logged and leaves the count at zero.
 */
package com.alibaba.doraemon.impl.trace;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 每一个TraceId 对应一个该对象
 * 1、统计该TraceId是否被引用
 * 2、提供对应的 TAG（用于分类）
 *
 */
public class TraceIdReference {

    public interface TraceIdRefListener {
        public void onTraceIdRefChanged(TraceIdReference traceIdRef);
    }
    
    /**
     * Copy-on-write, so the loops in the ref methods iterate over a snapshot even when addListener
     * runs at the same time.
     */
    private static List<TraceIdRefListener> sListeners = new CopyOnWriteArrayList<TraceIdRefListener>();

    // 每一个线程内对 该TraceId的引用计数
    private Map<Long, Integer> mThreadRef = new HashMap<Long, Integer>();
    /**
     * Changed only by incTransferRef and decTransferRef, independent of mRefCount and the
     * per-thread map.
     */
    private int mTransferRefCount = 0;
    private int mRefCount = 0;

    private String mTraceId;
    private String mTag;
    private final static String TAG = "TraceIdReference";

    protected TraceIdReference(String traceid) {
        mTraceId = traceid;
    }

    // 返回值 代表当前线程中 ref 的个数
    synchronized public int incRef() {
        mRefCount++;

        int ref = 0;
        boolean added = false;
        // If thread 7 calls incRef twice, the map becomes {7:2}, the call returns 2 and mRefCount
        // is 2.
        long threadid = Thread.currentThread().getId();
        Integer rc = mThreadRef.get(threadid);
        if (rc == null) {
            mThreadRef.put(threadid, 1);
            ref = 1;
            added = true;
        } else {
            ref = rc + 1;
        }
        // A new entry was already stored as 1, so only existing entries are rewritten.
        if (!added) {
            mThreadRef.put(threadid, ref);
        }
        for (TraceIdRefListener listener : sListeners) {
            listener.onTraceIdRefChanged(this);
        }

        return ref;
    }

    // 返回值 代表当前线程中 ref 的个数
    synchronized public int decRef() {
        if(mRefCount > 0){
            mRefCount--;
        } else {
            Log.e(TAG, "ref is 0,can't dec");
        }
        int ref = 0;
        long threadid = Thread.currentThread().getId();
        Integer rc = mThreadRef.get(threadid);
        // An entry that reaches zero is removed, so the map holds only threads with live
        // references: {7:1} becomes empty and the call returns 0.
        if (rc != null) {
            ref = rc - 1;
            if (ref > 0) {
                mThreadRef.put(threadid, ref);
            } else {
                mThreadRef.remove(threadid);
            }
        } else {
            // A thread with no entry still lowers mRefCount if it is positive, but the map is left
            // unchanged.
            ref = 0;
            Log.e(TAG, "thread ref is 0,can't dec");
        }
        // Listeners are notified even when nothing was decremented.
        for (TraceIdRefListener listener : sListeners) {
            listener.onTraceIdRefChanged(this);
        }

        return ref;
    }

    synchronized public void incTransferRef() {
        mTransferRefCount++;
        for (TraceIdRefListener listener : sListeners) {
            listener.onTraceIdRefChanged(this);
        }
    }

    synchronized public void decTransferRef() {
        if(mTransferRefCount > 0){
            mTransferRefCount--;
        } else {
            Log.e(TAG, "TransferRefCount is 0,can't dec");
        }
        for (TraceIdRefListener listener : sListeners) {
            listener.onTraceIdRefChanged(this);
        }
    }

    synchronized public int getTransferRefCount() {
        return mTransferRefCount;
    }

    synchronized public int getRefCount() {
        return mRefCount;
    }

    public String getTag() {
        return mTag;
    }

    /**
     * Not synchronized, unlike the counters.
     */
    public void setTag(String mTag) {
        this.mTag = mTag;
    }

    public String getTraceId() {
        return mTraceId;
    }
    
    /**
     * Locks the class, not any instance, so this does not wait on the ref methods.
     */
    synchronized public static void addListener(TraceIdRefListener listener){
        sListeners.add(listener);
    }
    
}
