/*
 * Applies a conversation-change push to the local conversation and message caches, then acks
 * success. update only opens a trace and starts an IMTask; the work happens in onExecuteRpc. That
 * method reads the kick, quit and disband flags and runs exactly one branch: fetch a conversation
 * that is not cached or is a parent, mark it disbanded or kicked out, remove it on quit, or copy
 * the pushed fields into the cache. The ack is sent after whichever branch ran.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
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

public class ConversationInfoUpdater {

    /**
     * A null model returns without starting a task or acking.
     */
    public static void update(final ReceiverMessageHandler.AckCallback ack, final ConversationNotificationModel model) {
        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] ConvInfo start");
            trace.info("[Push] Recv conv info cid=" + model.conversationId);

            // The task is given the shared IM executor. The outer trace ends as soon as start
            // returns, and the inner trace covers the actual work.
            new IMTask<Void, ConversationImpl>(null, false, IMContext.getInstance().getExecutor()) {

                @Override
                public void onExecuteRpc(final Void param, final Callback<ConversationImpl> rpcHandler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceUtil.startTrace("[TAG] ConvInfo exe");
                        final String cid = model.conversationId;
                        // Utils.booleanValue turns the boxed flags into primitives before the
                        // branches test them.
                        final boolean isKicked = Utils.booleanValue(model.isKicked);
                        final boolean isQuit = Utils.booleanValue(model.isQuit);
                        final boolean isDisband = Utils.booleanValue(model.isDisband);

                        ConversationImpl co = IMModule.getInstance().getConversationCache().queryByCid(cid);
                        // Checked before the flags. A conversation that is not cached, or is a
                        // parent, is fetched only when none of kicked, quit or disband is set, so
                        // a push that leaves a conversation never fetches it here.
                        if (ConversationImpl.isAbsentOrParent(co)) {
                            trace.error("[Push] Conv null");
                            if (!isKicked && !isQuit && !isDisband) {
                                ConversationServiceImpl.getInstance().getConversationAndParent(cid, rpcHandler);
                            }
                        } else if (isDisband) {
                            trace.info("[Push] disband");
                            // Messages are cleared only when updateStatus reports true; a false
                            // result leaves the message cache untouched.
                            if (IMModule.getInstance().getConversationCache().updateStatus(model.conversationId,
                                    Conversation.ConversationStatus.DISBAND)) {
                                IMModule.getInstance().getMessageCache().clearMessage(model.conversationId);
                            }
                        } else if (isKicked) {
                            trace.info("[Push] kick out");
                            // Kick-out only changes the status; the conversation and its messages
                            // stay cached.
                            IMModule.getInstance().getConversationCache().updateStatus(model.conversationId,
                                    Conversation.ConversationStatus.KICKOUT);
                        } else if (isQuit) {
                            trace.info("[Push] is quit");
                            // Quit removes the conversation entry itself, and its messages are
                            // cleared only if that removal returns true.
                            if (IMModule.getInstance().getConversationCache().remove(model.conversationId)) {
                                IMModule.getInstance().getMessageCache().clearMessage(model.conversationId);
                            }
                        } else {
                            trace.info("[Push] Conv change");
                            // Any status other than NORMAL, such as KICKOUT, is reset to NORMAL
                            // first, because reaching this branch means none of the three flags
                            // was set.
                            Conversation.ConversationStatus oldStatus = co.status();
                            if (oldStatus != Conversation.ConversationStatus.NORMAL) {
                                IMModule.getInstance().getConversationCache().updateStatus(model.conversationId,
                                        Conversation.ConversationStatus.NORMAL);
                            }

                            // Each field is written from the push as it stands. Numeric fields go
                            // through Utils so the boxed values become int or long before reaching
                            // the cache.
                            IMModule.getInstance().getConversationCache().updateTitle(cid, model.title);
                            IMModule.getInstance().getConversationCache().updateIcon(cid, model.icon);
                            IMModule.getInstance().getConversationCache().updateMemberCount(cid,
                                    Utils.intValue(model.memberCount));
                            IMModule.getInstance().getConversationCache().updateTag(cid,
                                    Utils.longValue(model.tag));
                            IMModule.getInstance().getConversationCache().updateExtension(cid, model.extension);
                            IMModule.getInstance().getConversationCache()
                                    .updateAuthority(cid, Utils.intValue(model.authority));
                            IMModule.getInstance().getConversationCache()
                                    .updateMemberLimit(cid, Utils.intValue(model.memberLimit));
                            IMModule.getInstance().getConversationCache()
                                    .updateGroupLevel(cid, Utils.intValue(model.superGroup));
                        }
                    } finally {
                        TraceUtil.endTrace(trace);
                    }

                    // Sent after the inner trace closes and whatever branch ran, including when
                    // only a fetch was requested.
                    AckUtils.ackSuccess(ack);
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

}
