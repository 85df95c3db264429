/*
 * Holds one follow record in public fields that FollowDatabase and fromModel fill directly, and
 * exposes them through the Follow getters. fromModel converts a wire FollowModel, passing each
 * boxed field through the Utils helpers.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.idl.relation.models.FollowModel;
import com.alibaba.wukong.im.utils.Utils;

public class FollowImpl implements Follow {
	public long mOpenId;
	public FollowStatus mStatus;
	public long mTag;
	public long mLastModify;
    
    @Override
    public int compareTo(Follow arg0) {
        return compareFollow(arg0);
    }
    
    public int compareFollow(Follow another) {
        int result = 0;
        return result;
    }
    
    @Override
    public long getOpenId() {
        return mOpenId;
    }
    
    @Override
    public long getTag() {
        return mTag;
    }
    
    @Override
    public long getLastModify() {
        return mLastModify;
    }
    
    /**
     * Returns null for a null model. FollowRpcClient adds such results to its list unchanged.
     */
    public static FollowImpl fromModel(FollowModel follow) {
        if (follow == null) {
            return null;
        }
        
        FollowImpl impl = new FollowImpl();
        impl.mOpenId = Utils.longValue(follow.openId);
        // The status is converted through FollowStatus.fromValue; a missing one maps to STRANGE.
        impl.mStatus = FollowStatus.fromValue(Utils.intValue(follow.status, -1));
        impl.mTag = Utils.longValue(follow.tag);
        impl.mLastModify = Utils.longValue(follow.lastModify);
        
        return impl;
    }
}
