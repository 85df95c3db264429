package com.alibaba.bee;

/**
 * An entry whose table starts with an auto-increment _id column (column 0).
 */
public abstract class BaseTableEntry extends BaseEntry {

    @DBColumn(name = DatabaseUtils.ID, sort = 0)
    public long _id;
}
