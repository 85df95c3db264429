package com.alibaba.wukong.im.base;

import com.alibaba.bee.BaseEntry;
import com.alibaba.bee.DBColumn;
import com.alibaba.bee.DBUnique;

/**
 * tbwkconf row. There is no _id column: WKConfDB reads name, val and type at 0, 1 and 2. One row
 * per name.
 */
@DBUnique({ "name" })
public class WKConfEntry extends BaseEntry {

    @DBColumn(name = "name", sort = 0)
    public String name;

    @DBColumn(name = "val", sort = 1)
    public String value;

    @DBColumn(name = "type", sort = 2)
    public String type;
}
