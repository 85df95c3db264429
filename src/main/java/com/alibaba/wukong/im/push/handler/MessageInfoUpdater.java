/*
 * Applies a recall or extension change to a message that is already in the local message cache.
 * The message is looked up on the calling thread before the IMTask starts. onExecuteRpc then acks
 * failure if it is absent; otherwise it updates the message and, when its conversation is missing
 * or a parent, fetches that conversation. onAfterRpc attaches a fetched conversation and posts the
 * message as added.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.analytics.StatisticsTools;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.MessageNoticeModel;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMTask;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.conversation.ConversationServiceImpl;
import com.alibaba.wukong.im.message.MessageConverter;
import com.alibaba.wukong.im.message.MessageEventPoster;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class MessageInfoUpdater {

    public static void update(final ReceiverMessageHandler.AckCallback ack, final MessageNoticeModel model) {
        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] MsgInfoPush start");
            trace.info("[Push] Recv msgInfo " + model.messageId + " cid=" + model.conversationId);

            // Looked up once here and shared by both task methods; it is not re-read inside the
            // task.
            final MessageImpl message = IMModule.getInstance().getMessageCache().getMessage(model.conversationId,
                    model.messageId);
            new IMTask<Void, ConversationImpl>(null, true, IMContext.getInstance().getExecutor()) {

                @Override
                public void onExecuteRpc(final Void param, final Callback<ConversationImpl> listener) {
                    // A message that is not cached cannot be updated, so the push is acked as
                    // failed and counted as a PushFail event.
                    if (message == null) {
                        AckUtils.ackFailed(ack, "msg null");
                        StatisticsTools.commitCountEvent("PushFail", "MsgInfo", 1.0);
                        return;
                    }

                    // A recallStatus of 1 updates only the recall status; any other value,
                    // including 0, writes the pushed extension instead.
                    if (Utils.intValue(model.recallStatus) == 1) {
                        IMModule.getInstance().getMessageCache()
                                .updateRecallStatus(model.conversationId, message, model.recallStatus);
                    } else {
                        IMModule.getInstance().getMessageCache()
                                .updateExtension(model.conversationId, message, model.extension);
                    }

                    // The message's own conversation decides whether a fetch is needed; success is
                    // acked below whether or not one was started.
                    if (ConversationImpl.isAbsentOrParent(message.conversation())) { // the
                        // conversation of the message is absent or a parent, query it
                        ConversationServiceImpl.getInstance().getConversationAndParent(model.conversationId,
                                listener);
                    }

                    AckUtils.ackSuccess(ack);
                }

                @Override
                public IMTask<Void, ConversationImpl>.RPCResult onAfterRpc(IMTask<Void, ConversationImpl>.RPCResult rpcResult) {
                    // Only a successful fetch that returned a conversation attaches it and posts
                    // the added event.
                    if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        MessageConverter.setConversation(message, rpcResult.mRpcResult);
                        MessageEventPoster.onAdded(message);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }
}
