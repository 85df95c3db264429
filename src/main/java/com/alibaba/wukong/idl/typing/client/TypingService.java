package com.alibaba.wukong.idl.typing.client;

import com.alibaba.wukong.idl.typing.models.TypingModel;
import com.selrovel.idl.client.RequestHandler;

/**
 * 正在输入, /r/Typing/send. The server sends no ack (Extension.noAckRpcUri).
 */
public interface TypingService {

    void send(TypingModel model, RequestHandler<Void> handler);
}
