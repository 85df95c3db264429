/*
 * Maps one stored conversation onto the tbconversation columns through DBColumn annotations,
 * giving each field its column name and its position.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.bee.BaseTableEntry;
import com.alibaba.bee.DBColumn;
import com.alibaba.bee.DBUnique;

/**
 * tbconversation row, one per cid. ConversationDB.fromCursor reads the columns by position, so
 * the sort order must not change.
 */
@DBUnique({ "cid" })
public class ConversationDBEntry extends BaseTableEntry {

    // Positions run from 1 to 25 with no gaps; a new column takes 26 so that the indexes
    // fromCursor uses for the earlier columns stay valid.
    @DBColumn(name = "cid", sort = 1)
    public String cid;

    @DBColumn(name = "tag", sort = 2)
    public long tag;

    @DBColumn(name = "type", sort = 3)
    public int type;

    @DBColumn(name = "title", sort = 4)
    public String title;

    @DBColumn(name = "lastMid", sort = 5)
    public long lastMid;

    @DBColumn(name = "icon", sort = 6)
    public String icon;

    @DBColumn(name = "unreadCount", sort = 7)
    public int unreadCount;

    @DBColumn(name = "draftContent", sort = 8)
    public String draftContent;

    @DBColumn(name = "status", sort = 9)
    public int status;

    @DBColumn(name = "memberCount", sort = 10)
    public int memberCount;

    @DBColumn(name = "ext", sort = 11)
    public String ext;

    @DBColumn(name = "memberExt", sort = 12)
    public String memberExt;

    // The column is spelled createAt, unlike createdAt in MessageEntry, and queries must use this
    // exact name.
    @DBColumn(name = "createAt", sort = 13)
    public long createAt;

    @DBColumn(name = "isNotification", sort = 14)
    public int isNotification;

    @DBColumn(name = "atStatus", sort = 15)
    public int atStatus;

    // desc is an SQL keyword, so raw queries that name this column need it quoted.
    @DBColumn(name = "desc", sort = 16)
    public String desc;

    @DBColumn(name = "top", sort = 17)
    public long top;

    @DBColumn(name = "lastModify", sort = 18)
    public long lastModify;

    @DBColumn(name = "notificationSound", sort = 19)
    public String notificationSound;

    @DBColumn(name = "authority", sort = 20)
    public int authority;

    // The member list is stored inline as a single string column.
    @DBColumn(name = "members", sort = 21)
    public String members;

    @DBColumn(name = "memberLimit", sort = 22)
    public int memberLimit;

    @DBColumn(name = "category", sort = 23)
    public int category;

    @DBColumn(name = "extInfo", sort = 24)
    public String extInfo;

    @DBColumn(name = "ownerId", sort = 25)
    public long ownerId;
}
