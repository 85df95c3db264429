/*
 * Maps one stored message onto the columns of its conversation's message table. LastMessageEntry
 * extends this class, so any column added or moved here changes tblastmsg too.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.bee.BaseTableEntry;
import com.alibaba.bee.DBColumn;
import com.alibaba.bee.DBUnique;

/**
 * Row of a tbmsg_&lt;cid&gt; table, one per mid (unsent messages carry a negative local mid).
 * MessageDs.fromCursor reads the columns by position, so the sort order must not change.
 */
@DBUnique({ "mid" })
public class MessageEntry extends BaseTableEntry {

    // Positions run from 1 to 21 with no gaps; a new column takes 22 to keep fromCursor's indexes
    // valid.
    @DBColumn(name = "cid", sort = 1)
    public String cid;

    @DBColumn(name = "localId", sort = 2)
    public String localId;

    @DBColumn(name = "mid", sort = 3)
    public long mid;

    @DBColumn(name = "senderId", sort = 4)
    public long senderId;

    @DBColumn(name = "type", sort = 5)
    public int type;

    @DBColumn(name = "creatorType", sort = 6)
    public int creatorType;

    // Spelled createdAt here but createAt in ConversationDBEntry.
    @DBColumn(name = "createdAt", sort = 7)
    public long createdAt;

    @DBColumn(name = "lastModify", sort = 8)
    public long lastModify;

    @DBColumn(name = "messageStatus", sort = 9)
    public int messageStatus;

    @DBColumn(name = "unreadCount", sort = 10)
    public int unreadCount;

    @DBColumn(name = "totalCount", sort = 11)
    public int totalCount;

    @DBColumn(name = "contentType", sort = 12)
    public int contentType;

    @DBColumn(name = "content", sort = 13)
    public String content;

    @DBColumn(name = "tag", sort = 14)
    public long tag;

    @DBColumn(name = "extension", sort = 15)
    public String extension;

    @DBColumn(name = "memberTag", sort = 16)
    public long memberTag;

    @DBColumn(name = "memberExtension", sort = 17)
    public String memberExtension;

    // Stored as an int column, since SQLite has no boolean type.
    @DBColumn(name = "isRead", sort = 18)
    public int isRead;

    @DBColumn(name = "ext", sort = 19)
    public String ext;

    @DBColumn(name = "recall", sort = 20)
    public int recall;

    @DBColumn(name = "sentlocaltime", sort = 21)
    public long sentLocalTime;
}
