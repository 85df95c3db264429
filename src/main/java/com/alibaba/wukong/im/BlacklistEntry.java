package com.alibaba.wukong.im;

import com.alibaba.bee.BaseTableEntry;
import com.alibaba.bee.DBColumn;
import com.alibaba.bee.DBUnique;

/**
 * tbblacklist row, one per openId. BlacklistDatabase reads openId, status and lastModify at 1, 2
 * and 3.
 */
@DBUnique({ "openId" })
public class BlacklistEntry extends BaseTableEntry {

    @DBColumn(name = "openId", sort = 1)
    public long openId;

    @DBColumn(name = "status", sort = 2)
    public long status;

    @DBColumn(name = "lastModify", sort = 3)
    public long lastModify;
}
