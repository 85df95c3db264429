/*
 * Stores a pushed chat message and brings its conversation up to date. onReceived runs on the
 * calling thread: it wraps the BaseMessageModel in a MessageModel marked unread, adds sender read
 * counts when the conversation is cached, and converts it to a MessageImpl. An IMTask on the IM
 * executor then updates the sender's user record and inserts the message. After that it either
 * fetches the conversation or sets the message as the conversation's last message. onAfterRpc
 * handles a fetched conversation. A database failure acks failure and raises an alarm; every other
 * outcome acks success.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.analytics.AnalyticsService;
import com.alibaba.wukong.analytics.StatisticsTools;
import com.alibaba.wukong.analytics.WKAlarm;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.ReceiverMessageStatusModel;
import com.alibaba.wukong.idl.im.models.SenderMessageStatusModel;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMTask;
import com.alibaba.wukong.im.base.WKException;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.conversation.ConversationServiceImpl;
import com.alibaba.wukong.im.message.MessageConverter;
import com.alibaba.wukong.im.message.MessageEventPoster;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.user.UserConverter;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import java.util.HashMap;
import java.util.Map;

public class MessageHandler extends ReceiverMessageHandler<BaseMessageModel> {

    private static final String TAG = "MessageHandler";

    public MessageHandler() {
        super("msg", BaseMessageModel.class);
    }

    @Override
    public void onReceived(final BaseMessageModel model, final AckCallback ack) {
        Log.v(TAG, "receive BaseMessageModel");

        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] MsgPush start");
            trace.infoWithMid("[Push] Recv msg " + model.messageId + " cid=" + model.conversationId,
                    ack != null ? ack.getMid() : "");

            MessageModel messageModel = new MessageModel();
            messageModel.baseMessage = model;
            // Every pushed message starts as UNREAD for the receiver.
            messageModel.receiverMessageStatus = new ReceiverMessageStatusModel();
            messageModel.receiverMessageStatus.readStatus = Message.ReadStatus.UNREAD.typeValue();

            final ConversationImpl conversation =
                    IMModule.getInstance().getConversationCache().queryByCid(model.conversationId);
            // Sender counts are filled only for a cached conversation; unReadCount is one less
            // than the member count, so 5 members give 4 and 5.
            if (conversation != null) {
                messageModel.senderMessageStatus = new SenderMessageStatusModel();
                messageModel.senderMessageStatus.unReadCount = conversation.totalMembers() - 1;
                messageModel.senderMessageStatus.totalCount = conversation.totalMembers();
            }

            // The conversation passed here may be null; onAfterRpc later attaches a fetched one
            // with MessageConverter.setConversation.
            final MessageImpl message = MessageConverter.getMessageFromModel(messageModel,
                    IMContext.getInstance().getUid(), conversation);

            // Held as a final local so the task below can read it.
            final OpenIdExModel openIdModel = model.openIdEx;

            // The message and conversation are built before the task starts and are shared by
            // onExecuteRpc and onAfterRpc.
            new IMTask<Void, ConversationImpl>(null, true, IMContext.getInstance().getExecutor()) {

                @Override
                public void onExecuteRpc(final Void param, final Callback<ConversationImpl> rpcHandler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceUtil.startTrace("[TAG] MsgPush exe");
                        // The sender's tag is written to the user record before the message is
                        // stored.
                        if (openIdModel != null) { // update
                            // user
                            UserConverter.updateUser(Utils.longValue(openIdModel.openId),
                                    Utils.longValue(openIdModel.tag));
                        }
                        try {
                            // When insert returns false nothing more is done here, but the push is
                            // still acked as successful.
                            if (IMModule.getInstance().getMessageCache()
                                    .insert(model.conversationId, message)) {
                                trace.info("[Push] save msg suc");
                                // A missing or parent conversation is fetched with the task's
                                // callback, and onAfterRpc sets the last message from that result.
                                // A cached conversation gets its last message updated right away.
                                if (ConversationImpl.isAbsentOrParent(conversation)) {
                                    // get conversation
                                    ConversationServiceImpl.getInstance().getConversationAndParent(
                                            model.conversationId, rpcHandler);
                                } else {
                                    IMModule.getInstance().getConversationCache().updateLastMessage(model.conversationId,
                                            message);
                                }
                            }
                            AckUtils.ackSuccess(ack);
                            StatisticsTools.commitRateSuccess("PushMsg", "Msg");

                        } catch (WKException e) { // DB error, ack fail
                            trace.error("[Push] save msg err");
                            AckUtils.ackFailed(ack, "save msg err");
                            Map<String, String> dt = new HashMap<String, String>();
                            dt.put("messageId", "" + model.messageId);
                            WKAlarm alarm = new WKAlarm();
                            alarm.moduleName = "im";
                            alarm.extra = dt;
                            alarm.subtype = 201;
                            alarm.desc = "消息入DB失败";
                            AnalyticsService.getInstance().alarm(alarm);
                            StatisticsTools.commitRateFailure("PushMsg", "Msg", "101007", "");
                        }
                    } finally {
                        TraceUtil.endTrace(trace);
                    }
                }

                @Override
                public IMTask<Void, ConversationImpl>.RPCResult onAfterRpc(IMTask<Void, ConversationImpl>.RPCResult rpcResult) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceUtil.startTrace("[TAG] MsgPush after");
                        // Does nothing when the fetch failed or returned no conversation.
                        if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                            MessageConverter.setConversation(message, rpcResult.mRpcResult);
                            // When the current user is the sender, the message's unread and total
                            // counts are reset from the fetched conversation, e.g. 5 members give
                            // 4 and 5.
                            if (message.senderId() == IMContext.getInstance().getUid()) {
                                trace.info("[Push] Self reset unread count");
                                IMModule.getInstance()
                                        .getMessageCache()
                                        .updateUnreadCount(rpcResult.mRpcResult.conversationId(), message,
                                                rpcResult.mRpcResult.totalMembers() - 1,
                                                rpcResult.mRpcResult.totalMembers());
                            }
                            // The added event is posted only for a visible conversation, but the
                            // last message is updated either way.
                            if (ConversationImpl.isVisible(rpcResult.mRpcResult)) {
                                MessageEventPoster.onAdded(message);
                            }
                            IMModule.getInstance().getConversationCache()
                                    .updateLastMessage(model.conversationId, message);
                        }
                    } finally {
                        TraceUtil.endTrace(trace);
                    }
                    // The result is passed on unchanged.
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

}
