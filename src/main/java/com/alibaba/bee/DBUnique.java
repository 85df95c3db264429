package com.alibaba.bee;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Column names that together form the UNIQUE key of an entry's table, so REPLACE and
 * INSERT OR IGNORE find the row they conflict with.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBUnique {

    String[] value();
}
