package com.alibaba.bee;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field of an entry as a table column. Columns are ordered by sort, which is the
 * order DatabaseUtils.getColumnNames returns and the order cursors are read in by position.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBColumn {

    /**
     * column name, may differ from the field name
     */
    String name();

    /**
     * position of the column in the table
     */
    int sort();
}
