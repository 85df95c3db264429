/*
 * Pairs a User with its RoleType in public fields and returns them through Member.
 */
package com.alibaba.wukong.im;

public class MemberImpl implements Member {

	public User mUser;
	public RoleType mRoleType;
	
	@Override
	public User user() {
		return mUser;
	}

	@Override
	public RoleType roleType() {
		return mRoleType;
	}

}
