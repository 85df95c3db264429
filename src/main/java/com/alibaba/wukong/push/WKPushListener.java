/*
 * Callback for a business push, receiving its topic and raw bytes.
 */
package com.alibaba.wukong.push;

import com.alibaba.wukong.WKListener;

/**
 * 业务推送 (/push/wk) 的监听者
 */
public interface WKPushListener extends WKListener {

    void onPush(String topic, byte[] data);
}
