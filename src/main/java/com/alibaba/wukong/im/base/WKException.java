/*
 * Checked exception carrying only a message, for internal IM failures.
 */
package com.alibaba.wukong.im.base;

/**
 * IM内部异常，如数据库不可读写
 */
public class WKException extends Exception {

    private static final long serialVersionUID = -2035404453212487312L;

    public WKException(String message) {
        super(message);
    }
}
