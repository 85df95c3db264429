package com.alibaba.wukong.im;

import com.alibaba.bee.BaseTableEntry;
import com.alibaba.bee.DBColumn;
import com.alibaba.bee.DBUnique;

/**
 * tbfollow row, one per openId. FollowDatabase reads openId, status, tag and lastModify at 1 to 4.
 */
@DBUnique({ "openId" })
public class FollowEntity extends BaseTableEntry {

    @DBColumn(name = "openId", sort = 1)
    public long openId;

    @DBColumn(name = "status", sort = 2)
    public long status;

    @DBColumn(name = "tag", sort = 3)
    public long tag;

    @DBColumn(name = "lastModify", sort = 4)
    public long lastModify;
}
