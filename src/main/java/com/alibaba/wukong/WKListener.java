package com.alibaba.wukong;

/**
 * 核心模块监听器的标记接口，参见{@link WKManager#registerListener(WKListener)}
 */
public interface WKListener {
}
