/*
 * Serializable holder of a member's id, tag and role; toMemberRole fills only the id and role.
 */
package com.alibaba.wukong.im.conversation;

import java.io.Serializable;

/**
 * 会话成员的id，资料版本和角色，角色取值见{@link com.alibaba.wukong.im.Member.RoleType}
 */
public class MemberRole implements Serializable {

    private static final long serialVersionUID = -4425321367212530874L;

    public long mOpenId;

    public long mTag;

    public int mRole;
}
