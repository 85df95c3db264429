/*
 * Receives message tag pushes of type "msgTag" and traces the conversation id, message id and
 * member tag along with the ack's message id. The model and ack are then passed to
 * MessagePrivateTagUpdater.update. A null model returns before tracing and is never acked here.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class MessagePrivateTagHandler extends ReceiverMessageHandler<MessageTagNoticeModel> {

    private static final String TAG = "MsgPriTagHandler";

    public MessagePrivateTagHandler() {
        super("msgTag", MessageTagNoticeModel.class);
    }

    @Override
    public void onReceived(final MessageTagNoticeModel model, final AckCallback ack) {
        Log.v(TAG, "receive MessageTagNoticeModel");

        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] MsgPriTag start");
            // The ack is optional; without one the trace records an empty message id.
            trace.infoWithMid("[Push] MsgPriTag  cid=" + model.conversationId + " mid=" + model.messageId
                    + " tag=" + model.memberTag, ack != null ? ack.getMid() : "");
            MessagePrivateTagUpdater.update(ack, model);
        } finally {
            // Ended in finally so the trace closes even if the updater throws.
            TraceUtil.endTrace(trace);
        }
    }
}
