/*
 * Receives conversation-info pushes of type "convex" and logs the conversation id along with the
 * ack's message id. All cache work, and the ack, is handed to ConversationInfoUpdater.update. A
 * null model returns at once, so this code never acks that push.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class ConversationInfoHandler extends ReceiverMessageHandler<ConversationNotificationModel> {

    private static final String TAG = "ConvNotifyHandler";

    public ConversationInfoHandler() {
        // Passes the push key, and the class the payload is decoded into, to the base handler.
        super("convex", ConversationNotificationModel.class);
    }

    @Override
    public void onReceived(final ConversationNotificationModel model, final AckCallback ack) {
        Log.v(TAG, "receive ConversationNotificationModel");

        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] ConvNotify start");
            // The ack may be null, so the trace gets an empty message id instead of a null
            // dereference.
            trace.infoWithMid("[Push] ConvNotify  cid=" + model.conversationId,
                    ack != null ? ack.getMid() : "");
            ConversationInfoUpdater.update(ack, model);
        } finally {
            // Ended in finally so the trace closes even if the updater throws.
            TraceUtil.endTrace(trace);
        }
    }
}
