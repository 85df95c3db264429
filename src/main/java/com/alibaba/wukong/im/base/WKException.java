package com.alibaba.wukong.im.base;

@SuppressWarnings("serial")
public class WKException extends Exception {

    public WKException(String message) {
        super(message);
    }
}
