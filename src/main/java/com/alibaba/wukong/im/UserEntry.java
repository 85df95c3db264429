/*
 * Schema of a user table row, numbered 1 to 15 by sort. UserStorage.toValues fills it from a
 * UserEntity and fromEntry reads it back. openId is unique, so a replace with an existing openId
 * overwrites that whole row.
 */
package com.alibaba.wukong.im;

import com.alibaba.bee.BaseTableEntry;
import com.alibaba.bee.DBColumn;
import com.alibaba.bee.DBUnique;

/**
 * tbuser row, one per openId. The column names are the ContentValues keys UserCache updates with;
 * ext and remarkExt hold JSON.
 */
@DBUnique({ "openId" })
public class UserEntry extends BaseTableEntry {

    @DBColumn(name = "openId", sort = 1)
    public long openId;

    // Profile version copied from UserEntity.mTag, where 0 means only the id, and maybe a remark,
    // is known.
    @DBColumn(name = "tag", sort = 2)
    public long tag;

    @DBColumn(name = "nickname", sort = 3)
    public String nickname;

    @DBColumn(name = "avatar", sort = 4)
    public String avatar;

    @DBColumn(name = "mobile", sort = 5)
    public String mobile;

    @DBColumn(name = "countryCode", sort = 6)
    public String countryCode;

    @DBColumn(name = "remark", sort = 7)
    public String remark;

    // JSON text of UserEntity.mExtension, written with Utils.toJson and parsed back with
    // Utils.fromJson.
    @DBColumn(name = "ext", sort = 8)
    public String ext;

    @DBColumn(name = "gender", sort = 9)
    public int gender;

    @DBColumn(name = "birthday", sort = 10)
    public long birthday;

    @DBColumn(name = "city", sort = 11)
    public String city;

    // Together with aliasPinyin, remarkSound and remarkExt, this holds the current user's remark
    // for this user.
    @DBColumn(name = "alias", sort = 12)
    public String alias;

    @DBColumn(name = "aliasPinyin", sort = 13)
    public String aliasPinyin;

    @DBColumn(name = "remarkSound", sort = 14)
    public String remarkSound;

    // JSON text of UserEntity.mRemarkExtension, converted by the same Utils pair as ext.
    @DBColumn(name = "remarkExt", sort = 15)
    public String remarkExt;
}
