/*
 * Lets the handler of a sync event report that it succeeded, or failed with a reason.
 */
package com.alibaba.wukong.sync;

/**
 * 同步事件的应答
 */
public interface SyncAck {

    void success();

    void failed(String reason);
}
