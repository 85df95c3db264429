/*
 * Applies a user's private settings for one conversation (pin order, hidden flag, notification
 * switch) to the caches, inside an IMTask on the IM executor. When the conversation is missing or
 * a parent, it is fetched instead and the pushed settings are not applied by this code. Otherwise
 * each setting is written only when it is present or differs from the cached one. Success is acked
 * on both paths.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMTask;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.conversation.ConversationServiceImpl;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class ConversationPrivateUpdater {

    public static void update(final ReceiverMessageHandler.AckCallback ack, final ConversationPrivateModel model) {
        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] ConvPri start");
            trace.info("[Push] Recv conv pri cid=" + model.conversationId);

            new IMTask<Void, ConversationImpl>(null, false, IMContext.getInstance().getExecutor()) {

                @Override
                public void onExecuteRpc(final Void param, final Callback<ConversationImpl> rpcHandler) {
                    final String cid = model.conversationId;
                    ConversationImpl co = IMModule.getInstance().getConversationCache().queryByCid(cid);
                    // The fetch receives the task's callback; none of the pushed settings are
                    // written on this path.
                    if (ConversationImpl.isAbsentOrParent(co)) {
                        ConversationServiceImpl.getInstance().getConversationAndParent(cid, rpcHandler);
                    } else {
                        final long sort = Utils.longValue(model.sort);
                        // Only a notificationOff of exactly 1 means notifications are off; 0 or 2,
                        // for example, both give notificationOn true.
                        final boolean notificationOn = Utils.intValue(model.notificationOff) == 1 ? false : true;

                        // Skips the cache write when the pushed sort equals the current top value.
                        if (sort != co.getTop()) {
                            IMModule.getInstance().getConversationCache().updateTop(cid, sort);
                        }

                        // Hides only when hide is explicitly true and the conversation is NORMAL.
                        // A null hide, or any non-NORMAL conversation, is left as it is. Messages
                        // are cleared only if hiding returned true.
                        if (model.hide != null && model.hide == true) {
                            if (co.status() == Conversation.ConversationStatus.NORMAL) {
                                if (IMModule.getInstance().getConversationCache().hideConversations(cid)) {
                                    IMModule.getInstance().getMessageCache().clearMessage(cid);
                                }
                            }
                        }

                        // A null notificationOff keeps the current setting; otherwise the cache is
                        // written only when the value changes.
                        if (model.notificationOff != null && (notificationOn != co.isNotificationEnabled())) {
                            IMModule.getInstance().getConversationCache().updateNotification(cid, notificationOn);
                        }
                    }

                    AckUtils.ackSuccess(ack);
                }

            }.start();

        } finally {
            TraceUtil.endTrace(trace);
        }
    }
}
