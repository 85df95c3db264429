package com.alibaba.wukong.im;

/**
 * IM引擎监听器的标记接口，参见{@link IMEngine#registerListener(IMListener)}
 */
public interface IMListener {
}
