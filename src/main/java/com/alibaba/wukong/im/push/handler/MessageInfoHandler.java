/*
 * Receives message-change pushes of type "msgInfo" and traces the message and conversation ids
 * together with the ack's message id. The model and ack go to MessageInfoUpdater.update, which
 * applies the change and acks. A null model returns with no ack.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.MessageNoticeModel;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class MessageInfoHandler extends ReceiverMessageHandler<MessageNoticeModel> {

    private static final String TAG = "MessageInfoHandler";

    public MessageInfoHandler() {
        super("msgInfo", MessageNoticeModel.class);
    }

    @Override
    public void onReceived(final MessageNoticeModel model, final AckCallback ack) {
        Log.v(TAG, "receive MessageNoticeModel");

        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] MsgInfoPush start");
            // When ack is null the trace gets an empty message id instead.
            trace.infoWithMid("[Push] Recv msgInfo " + model.messageId + " cid=" + model.conversationId,
                    ack != null ? ack.getMid() : "");
            MessageInfoUpdater.update(ack, model);
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

}
