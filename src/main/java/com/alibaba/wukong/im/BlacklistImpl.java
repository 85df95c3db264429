/*
 * Mutable blacklist record whose public fields are filled directly, by
 * BlacklistDatabase.fromCursor from a row and by fromModel from a server model.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.idl.relation.models.BlacklistModel;
import com.alibaba.wukong.utils.Utils;

@SuppressWarnings("serial")
public class BlacklistImpl implements Blacklist {

	public long mOpenId;
	public BlacklistStatus status;
	public long mLastModify;

	@Override
	public int compareTo(Blacklist another) {
		return compareBlacklist(another);
	}

	public int compareBlacklist(Blacklist another) {
		return 0;
	}

	/**
	 * Null in gives null out; the model's status is read as an int and mapped through
	 * BlacklistStatus.fromValue, so an unknown code becomes NORMAL.
	 */
	public static BlacklistImpl fromModel(BlacklistModel bkmodel) {
		BlacklistImpl blacklistImpl = null;
		if (bkmodel == null) {
			return blacklistImpl;
		}
		blacklistImpl = new BlacklistImpl();
		blacklistImpl.mOpenId = Utils.longValue(bkmodel.openId);
		blacklistImpl.status = BlacklistStatus.fromValue(Utils.intValue(bkmodel.status));
		blacklistImpl.mLastModify = Utils.longValue(bkmodel.lastModify);

		return blacklistImpl;
	}

	@Override
	public long getOpenId() {
		return mOpenId;
	}

	@Override
	public long getLastModify() {
		return mLastModify;
	}
}
