package com.alibaba.wukong.sync;

/**
 * 同步事件的监听者
 */
public interface SyncEventListener {

    /**
     * 差量太大, 要全量重新拉取
     */
    void onTooLong2(SyncAck ack);
}
