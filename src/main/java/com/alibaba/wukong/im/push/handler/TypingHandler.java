/*
 * Listens on the typing push topic, forwards each typing model to ConversationEventPoster on the
 * receiving thread, then acks success.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.typing.models.DeliveryTypingModel;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

/**
 * Receives "typing" pushes, the typing events the peers send, and posts them as typing events of
 * the cached conversations.
 */
public class TypingHandler extends ReceiverMessageHandler<DeliveryTypingModel> {

    private static final String TAG = "TypingHandler";

    public TypingHandler() {
        // Passing the topic and model class to the superclass is what registers this handler,
        // which IMPush relies on.
        super("typing", DeliveryTypingModel.class);
    }

    @Override
    public void onReceived(final DeliveryTypingModel model, final AckCallback ack) {
        Log.v(TAG, "receive DeliveryTypingModel");

        // A null model returns without acking.
        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] Typing start");
            // A null ack is tolerated here and logs no mid.
            trace.infoWithMid("[Push] Typing", ack != null ? ack.getMid() : "");
            ConversationEventPoster.onTyping(model);
            // Acked right after posting, with no executor hop, unlike the tag update handler.
            AckUtils.ackSuccess(ack);
        } finally {
            TraceUtil.endTrace(trace);
        }
    }
}
