package com.alibaba.wukong.im.conversation;

import com.alibaba.bee.DBUnique;
import com.alibaba.wukong.im.message.MessageEntry;

/**
 * tblastmsg row: the columns of MessageEntry, one row per cid.
 */
@DBUnique({ "cid" })
public class LastMessageEntry extends MessageEntry {
}
