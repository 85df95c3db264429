/*
 * Handles a message tag push. It looks up the message in MessageCache on the IM executor, stores
 * the new member tag on it and acks the push with the result. The call itself only launches the
 * task, so the ack is sent later from the executor.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMTask;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

/**
 * Applies a private tag push to the cached message on the IM executor, then acks it.
 */
public class MessagePrivateTagUpdater {

    public static void update(final ReceiverMessageHandler.AckCallback ack, final MessageTagNoticeModel model) {
        // A null model returns at once without acking.
        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] MsgPriTag start");
            trace.info("[Push] Recv msg tag mid=" + model.messageId + " cid=" + model.conversationId);

            // No callback is given, so the ack is the task's only outcome.
            new IMTask<Void, Void>(null, false, IMContext.getInstance().getExecutor()) {

                @Override
                public void onExecuteRpc(final Void param, final Callback<Void> rpcHandler) {
                    MessageImpl message = IMModule.getInstance().getMessageCache().getMessage(model.conversationId,
                            Utils.longValue(model.messageId));
                    // The message must already be cached, as for the other message pushes.
                    if (message == null) {
                        // An uncached message is acked as failed with the reason "msg null" and is
                        // left unchanged.
                        AckUtils.ackFailed(ack, "msg null");
                        return;
                    }

                    IMModule.getInstance().getMessageCache().updatePrivateTag(model.conversationId, message,
                            Utils.longValue(model.memberTag));
                    // The success ack is sent only after the cache update.
                    AckUtils.ackSuccess(ack);
                }

            }.start();
        } finally {
            // Ended as soon as the task is started, so the trace does not cover the executor work.
            TraceUtil.endTrace(trace);
        }
    }
}
