package com.alibaba.wukong.im.push;

import com.alibaba.wukong.im.push.handler.ConversationInfoHandler;
import com.alibaba.wukong.im.push.handler.ConversationPrivateHandler;
import com.alibaba.wukong.im.push.handler.DevStatusHandler;
import com.alibaba.wukong.im.push.handler.MessageHandler;
import com.alibaba.wukong.im.push.handler.MessageInfoHandler;
import com.alibaba.wukong.im.push.handler.MessagePrivateTagHandler;
import com.alibaba.wukong.im.push.handler.TypingHandler;

/**
 * Creates the IM push handlers (the six of im/push/handler and the typing one). Each handler registers its topic with the dispatcher when it is
 * constructed, so creating them is all it takes.
 */
public class IMPush {

    public IMPush() {
        new MessageHandler();
        new MessageInfoHandler();
        new MessagePrivateTagHandler();
        new ConversationInfoHandler();
        new ConversationPrivateHandler();
        new DevStatusHandler();
        new TypingHandler();
    }
}
