/*
 * Outcome handed to a SyncListener: success flag, decoded call arguments, data or error, and
 * extras.
 */
package com.alibaba.wukong.sync;

import java.util.Map;

/**
 * 同步请求的结果
 */
public class SyncResult<T> {
    public boolean mSuccess;
    // the call's arguments
    public Object[] args;
    public T mData;
    public String mErrorCode;
    public String mErrorDesc;
    public Map<String, String> mExtras;
}
