/*
 * Receives per-user conversation setting pushes of type "conp" and traces the conversation id with
 * the ack's message id. The model and ack are handed to ConversationPrivateUpdater.update, which
 * does the cache work and acks. A null model returns early with no ack.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class ConversationPrivateHandler extends ReceiverMessageHandler<ConversationPrivateModel> {

    private static final String TAG = "ConvPriHandler";

    public ConversationPrivateHandler() {
        super("conp", ConversationPrivateModel.class);
    }

    @Override
    public void onReceived(final ConversationPrivateModel model, final AckCallback ack) {
        Log.v(TAG, "receive ConversationSortModel");

        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] ConvPri start");
            // An absent ack yields an empty message id in the trace rather than a null
            // dereference.
            trace.infoWithMid("[Push] ConvPri cid=" + model.conversationId,
                    ack != null ? ack.getMid() : "");

            ConversationPrivateUpdater.update(ack, model);
        } finally {
            TraceUtil.endTrace(trace);
        }
    }
}
