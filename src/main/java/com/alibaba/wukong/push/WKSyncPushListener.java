package com.alibaba.wukong.push;

import com.alibaba.wukong.WKListener;

/**
 * 同步推送 (/push/sync) 的监听者: 服务端的同步点有变化
 */
public interface WKSyncPushListener extends WKListener {

    void onSyncPush(long pts, long seq);
}
