/*
 * The stored form of a queued SyncInfo: the packed arguments are kept as bytes, and the header and
 * extra maps as strings.
 */
package com.alibaba.wukong.sync;

import com.alibaba.bee.BaseTableEntry;
import com.alibaba.bee.DBColumn;
import com.alibaba.bee.DBUnique;

/**
 * tb_sync 表的一行, operation + tag 唯一
 *
 */
@DBUnique({ "operation", "tag" })
public class SyncEntry extends BaseTableEntry {

    @DBColumn(name = "operation", sort = 1)
    public String operation;

    @DBColumn(name = "tag", sort = 2)
    public String tag;

    @DBColumn(name = "payload", sort = 3)
    public byte[] payload;

    @DBColumn(name = "headers", sort = 4)
    public String headers;

    @DBColumn(name = "time", sort = 5)
    public long time;

    @DBColumn(name = "extras", sort = 6)
    public String extras;

    // The retry count is kept in the row along with the request.
    @DBColumn(name = "retry", sort = 7)
    public int retry;
}
