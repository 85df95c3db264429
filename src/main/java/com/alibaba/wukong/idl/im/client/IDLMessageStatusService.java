/*
 * A single call: updateToRead takes a list of message ids and answers through a Void handler.
 */
package com.alibaba.wukong.idl.im.client;

import com.selrovel.idl.client.RequestHandler;

import java.util.List;

/**
 * 消息状态, /r/IDLMessageStatus/&lt;method&gt;; sent through SyncEngine.
 */
public interface IDLMessageStatusService {

    void updateToRead(List<Long> messageIds, RequestHandler<Void> handler);
}
