/*
 * Represents one chat message and carries out the message API on it. Most operations start an
 * IMTask on the IMContext executor: onExecuteRpc calls a message RPC, and onAfterRpc copies a
 * successful result into the message cache and, for sends, into the conversation cache. sendTo
 * decides between two paths using IMUtils.isMessageOffline. An id it accepts is saved locally
 * first and then sent, after which updateSentResult swaps the cached record for the server result.
 * Any other id is forwarded, and the returned copy is cached. Timing and rate statistics are
 * recorded per content type, and a trace wraps each public call. Local-only updates (extras,
 * recall status) run tasks that touch only the cache.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.analytics.AnalyticsService;
import com.alibaba.wukong.analytics.StatisticsTools;
import com.alibaba.wukong.analytics.WKAlarm;
import com.alibaba.wukong.idl.im.models.XpnPushModel;
import com.alibaba.wukong.im.AudioStreamController;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.MessageProxy;
import com.alibaba.wukong.im.MessageReceiver;
import com.alibaba.wukong.im.base.IMTask;
import com.alibaba.wukong.im.base.IMUtils;
import com.alibaba.wukong.im.base.WKException;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.conversation.ConversationEventPoster;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.TraceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageImpl implements com.alibaba.wukong.im.Message {

    /**
     * Pins the serialized form; mController is transient, so the audio controller is never written
     * with the rest of the fields.
     */
    private static final long serialVersionUID = 7113016418373461228L;
    // 如果发送的消息满30分钟了 则不允许被撤销了
    private static final int RECALL_LIMIT_TIME = 30 * 60 * 1000; // 30分钟

    // 消息id
    long mMid;
    // 本地id
    String mLocalId = "";
    // 消息体
    MessageContent mMessageContent;
    // 发送者id
    long mSenderId;
    // 消息创建者类型
    CreatorType mCreatorType;
    // 消息类型
    MessageType mMessageType;
    // 消息创建时间
    long mCreatedAt;
    // 消息所属会话
    ConversationImpl mConversation;
    // 本地扩展
    Map<String, String> mLocalExtras;
    // 消息状态
    MessageStatus mMessageStatus = MessageStatus.OFFLINE;
    // 消息标签
    long mTag;
    // 扩展
    Map<String, String> mExtension;
    // 个人标记
    long mPrivateTag;
    // 个人扩展
    Map<String, String> mPrivateExtension;
    // 发送进度
    int mSendProgress = 0;
    // 是否读过
    boolean mIsRead;
    // 未读数量
    int mUnreadCount;
    // 总数
    int mTotalCount;
    // 附加信息
    public int mFlag;
    // 被@的用户
    Map<Long, String> mAtOpenIds;
    // XPN信息
    XpnPushModel mXPNPushModel;
    // 模板信息
    int mTemplateId;
    // 最后编辑时间
    long mLastModify;
    // 撤回状态
    int mRecallStatus;

    /**
     * Set only for streamed media; sendTo hands the message to
     * MessageMediaSender.uploadMediaStream while this is non-null and its state is not 1.
     */
    transient AudioStreamControllerImpl mController;

    // 消息发送成功时的本地时间
    long mSentLocalTime;

    private IMContext getIMContext() {
        return IMContext.getInstance();
    }

    @Override
    public final Conversation conversation() {
        return mConversation;
    }

    @Override
    public final long messageId() {
        return mMid;
    }

    @Override
    public final String localId() {
        return mLocalId;
    }

    /**
     * Checks run in a fixed order: target null, then empty cid or invalid conversation, then
     * missing content, then login. Each failure records a "SendMsg" rate failure and returns
     * before any task starts. Content type -1 is used when there is no content, and commitRateFail
     * counts it as "other". The method is synchronized, so two callers cannot validate and start
     * tasks on the same instance at once.
     */
    @Override
    public final synchronized void sendTo(final Conversation target, final Callback<Message> listener) {
        TraceWrapper trace = null;
        try {
            // Started before the checks so that the outer finally closes it on every early return
            // as well as on the normal path.
            trace = TraceUtil.startTrace("[TAG] Msg");

            if (target == null) {
                trace.error("[API] Param conv null");
                CallbackUtils.onException(listener, "101002",
                        "PARAMETER_ERR conversation is empty");
                commitRateFail(mMessageContent == null ? -1 : mMessageContent.type(), "101002");
                return;
            }

            final String cid = target.conversationId();

            trace.info("[API] sendMsg, " + mMid + " cid=" + cid);

            if (TextUtils.isEmpty(cid) || ConversationImpl.isInvalid(target)) {
                trace.error("[API] Param cid null or conv status err " + target.status());

                CallbackUtils.onException(
                        listener, "101002",
                        "PARAMETER_ERR conversation is invalid");

                commitRateFail(mMessageContent == null ? -1 : mMessageContent.type(), "101002");
                return;
            }

            if (mMessageContent == null) {
                trace.error("[API] Param msg content null");
                CallbackUtils.onException(listener,
                        "101002", "PARAMETER_ERR message has no messageContent");
                // no content type available, counted as "other"
                commitRateFail(-1, "101002");
                return;
            }

            // Only the rate failure with code 101004 is recorded here; the listener is passed to
            // isLogin, which handles what the caller sees.
            if (!IMUtils.isLogin(listener)) {
                commitRateFail(mMessageContent.type(), "101004");
                return;
            }

            // Captured before the task runs because the send path later calls updateSentResult
            // with this pre-send id, so the cache can find the locally saved record even though
            // the RPC result carries the server's id.
            final long oldMid = mMid;

            // Ids that isMessageOffline rejects take the forward path and are timed as
            // "ForwardMsg"; accepted ids take the first-send path and are timed as "SendMsg".
            if (!IMUtils.isMessageOffline(mMid)) {
                final StatisticsTools.TimingStatistics statistics =
                        StatisticsTools.getTimingStatistics("ForwardMsg");
                statistics.start();

                new IMTask<Void, MessageImpl>(listener, true, getIMContext().getExecutor()) {
                    @Override
                    public void onExecuteRpc(Void param, Callback<MessageImpl> listener) {
                        IMModule.getInstance().getMessageRpc().forward(MessageImpl.this, cid, listener);
                    }

                    @Override
                    public RPCResult onAfterRpc(RPCResult rpcResult) {
                        TraceWrapper trace = null;
                        try {
                            trace = TraceUtil.startTrace("[TAG] Msg send after");

                            // Unlike the send path, forwarding also requires a non-null result
                            // before caching, because the returned message, not this one, is
                            // inserted.
                            if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                                trace.info("[API] Rpc forward msg " + rpcResult.mRpcResult.messageId()
                                        + " suc,t=" + rpcResult.mRpcResult.createdAt());

                                // Stamps the local send time on the forwarded copy before it is
                                // cached; canRecall measures the recall window from this value.
                                rpcResult.mRpcResult.mSentLocalTime = System.currentTimeMillis();
                                IMModule.getInstance().getMessageCache().insert(cid, rpcResult.mRpcResult);
                                IMModule.getInstance().getConversationCache().updateLastMessage(
                                        cid, rpcResult.mRpcResult);
                            }
                         } catch (WKException e) {
                            trace.error("[API] forward save msg err");
                        } finally {
                            TraceUtil.endTrace(trace);
                        }

                        // Runs after the trace is closed and whether or not the RPC succeeded, so
                        // every forward attempt is timed.
                        statistics.end();
                        return rpcResult;
                    }
                }.start();
            } else {
                final StatisticsTools.TimingStatistics statistics =
                        StatisticsTools.getTimingStatistics("SendMsg");
                statistics.start();

                new IMTask<Void, MessageImpl>(listener, true, getIMContext().getExecutor()) {
                    @Override
                    public void onExecuteRpc(Void param, final Callback<MessageImpl> listener) {
                        // The cached conversation is preferred over the caller's object. When none
                        // is cached, target is cast to ConversationImpl, so it must be that type.
                        ConversationImpl co = IMModule.getInstance().getConversationCache().queryByCid(cid);
                        if (co == null) {
                            // 确保conversation正确 而不是只有唯一id
                            mConversation = (ConversationImpl) target;
                        } else {
                            mConversation = co;
                        }
                        // Set on the executor before any upload or save, so the record that
                        // checkAndSave stores carries SENDING.
                        mMessageStatus = MessageStatus.SENDING;

                        // The sender is excluded from unread receivers. With 5 members,
                        // mUnreadCount becomes 4 and mTotalCount 5, so allReceiversRead stays
                        // false until the count reaches 0.
                        mUnreadCount = mConversation.totalMembers() - 1;
                        mTotalCount = mConversation.totalMembers();

                        // 媒体消息：先发媒体文件
                        if (mController != null
                                && mController.getState() != 1) {
                            // The streaming upload takes over the listener and returns early, so
                            // neither checkAndSave nor the type switch below runs here for this
                            // message.
                            MessageMediaSender.uploadMediaStream(MessageImpl.this, listener);
                            return;
                        }

                        // Saves the message and makes it the conversation's last message before
                        // the RPC, so it is cached under cid with oldMid when updateSentResult
                        // looks for it.
                        checkAndSave(cid);

                        // Type 1 and every unlisted type go straight to the sendMessage RPC; types
                        // 2, 3 and 4 (image, audio, file in endStatistics) go through
                        // MessageMediaSender.
                        switch (mMessageContent.type()) {
                        case 1:
                            IMModule.getInstance().getMessageRpc().sendMessage(MessageImpl.this, listener);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            MessageMediaSender.execute(MessageImpl.this, listener);
                            break;
                        default:
                            IMModule.getInstance().getMessageRpc().sendMessage(MessageImpl.this, listener);
                            break;
                        }
                    }

                    @Override
                    public RPCResult onAfterRpc(RPCResult rpcResult) {
                        TraceWrapper trace = null;
                        try {
                            trace = TraceUtil.startTrace("[TAG] Msg send after");

                            if (rpcResult.mIsSuccess) {
                                trace.info("[API] Rpc send msg " + rpcResult.mRpcResult.messageId()
                                        + " suc, t=" + rpcResult.mRpcResult.createdAt());

                                // Marks this instance SENT as soon as the RPC succeeds, even if
                                // the cache update below fails.
                                mMessageStatus = MessageStatus.SENT;

                                // Only when the cache swaps the record is a success counted and
                                // the conversation's last message moved to the server result; a
                                // false return is counted as failure 101007 instead.
                                if (IMModule.getInstance().getMessageCache().updateSentResult(
                                        cid, oldMid, rpcResult.mRpcResult)) {
                                    commitRateSuccess(mMessageContent.type());

                                    IMModule.getInstance().getConversationCache().updateLastMessage(
                                            cid, rpcResult.mRpcResult);
                                } else { // update mid failed
                                    commitRateFail(mMessageContent.type(), "101007");
                                }
                            } else {
                                // The RPC's error code becomes the rate-failure code, so failures
                                // are grouped by server reason per content type.
                                String errCode = rpcResult.mErrCode;

                                commitRateFail(mMessageContent.type(), errCode);

                                // Only text (1) and image (2) sends record a fault event, each
                                // with its own code; other types record none.
                                if (mMessageContent.type() == 1) {
                                    StatisticsTools.commitFaultEvent(24101);
                                } else if (mMessageContent.type() == 2) {
                                    StatisticsTools.commitFaultEvent(24102);
                                }

                                // failed message status is offline
                                mMessageStatus = MessageStatus.OFFLINE;

                                // Error 101010 leaves the change events unposted, so listeners are
                                // not told about the status going back to OFFLINE for that code.
                                if (!"101010".equals(errCode)) {
                                    MessageEventPoster.onChanged(MessageImpl.this);
                                    ConversationEventPoster.onLatestMessageChanged(mConversation);
                                }

                                // Raises an alarm only when WKManager reports a connection and the
                                // code is not one of the five excluded ones. For example, error
                                // 130015 while connected raises no alarm, while any unlisted code
                                // does.
                                if (WKManager.isConnected() && !"101008".equals(errCode)
                                        && !"101010".equals(errCode)
                                        && !"130015".equals(errCode)
                                        && !"130100".equals(errCode)
                                        && !"130101".equals(errCode)) {

                                    // 网络正常却发送不了消息了 需要报警
                                    Map<String, String> dt = new HashMap<String, String>();
                                    // The alarm's extra map carries the message id and the error
                                    // code joined with its description by a space.
                                    dt.put("messageId", "" + mMid);
                                    dt.put("desc", errCode + " " + rpcResult.mErrDesc);

                                    WKAlarm alarm = new WKAlarm();
                                    alarm.moduleName = "im";
                                    alarm.extra = dt;
                                    alarm.subtype = 202;
                                    alarm.desc = "消息发送失败（网络正常）";
                                    AnalyticsService.getInstance().alarm(alarm);
                                }
                            }
                        } finally {
                            TraceUtil.endTrace(trace);
                        }

                        // Ends the timing with a msgType dimension taken from the content type,
                        // after the trace is closed and on success and failure alike.
                        endStatistics(statistics, mMessageContent.type());
                        return rpcResult;
                    }

                }.start();
            }
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Runs the doAfter hook, then caches the message and updates the conversation's last message.
     * A WKException is only traced, so the send still goes ahead without a local record.
     */
    private void checkAndSave(String cid) {
        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] Msg checkSend");

            // Called before the insert so that a subclass override can change the message before
            // it is cached.
            doAfter();

            IMModule.getInstance().getMessageCache().insert(cid, this);
            IMModule.getInstance().getConversationCache().updateLastMessage(
                    cid, this);
        } catch (WKException e) {
            trace.error("[API] save msg err");
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Maps content type to the dimension used when ending a timing: 1 text, 2 image, 3 audio, 4
     * file, 102 link, and anything else, including -1, "other". For example, type 3 ends the
     * timing with msgType=audio.
     */
    private static void endStatistics(StatisticsTools.TimingStatistics statistics, int type) {
        Map<String, String> dim = new HashMap<String, String>();

        switch (type) {
        case 1:
            dim.put("msgType", "text");

            statistics.end(dim);
            break;
        case 2:
            dim.put("msgType", "image");

            statistics.end(dim);
            break;
        case 3:
            dim.put("msgType", "audio");

            statistics.end(dim);
            break;
        case 4:
            dim.put("msgType", "file");

            statistics.end(dim);
            break;
        case 102:
            dim.put("msgType", "link");

            statistics.end(dim);
            break;
        default:
            dim.put("msgType", "other");

            statistics.end(dim);
            break;
        }
    }

    /**
     * Uses the same type-to-label mapping as endStatistics and passes the error code through, with
     * an empty fourth argument.
     */
    private static void commitRateFail(int type, String code) {
        switch (type) {
        case 1:
            StatisticsTools.commitRateFailure("SendMsg",
                    "text",
                    code, "");
            break;
        case 2:
            StatisticsTools.commitRateFailure("SendMsg",
                    "image",
                    code, "");
            break;
        case 3:
            StatisticsTools.commitRateFailure("SendMsg",
                    "audio",
                    code, "");
            break;
        case 4:
            StatisticsTools.commitRateFailure("SendMsg",
                    "file",
                    code, "");
            break;
        case 102:
            StatisticsTools.commitRateFailure("SendMsg",
                    "link",
                    code, "");
            break;
        default:
            StatisticsTools.commitRateFailure("SendMsg",
                    "other",
                    code, "");
            break;
        }
    }

    /**
     * Success counterpart of commitRateFail, using the same labels.
     */
    private static void commitRateSuccess(int type) {
        switch (type) {
        case 1:
            StatisticsTools.commitRateSuccess("SendMsg",
                    "text");
            break;
        case 2:
            StatisticsTools.commitRateSuccess("SendMsg",
                    "image");
            break;
        case 3:
            StatisticsTools.commitRateSuccess("SendMsg",
                    "audio");
            break;
        case 4:
            StatisticsTools.commitRateSuccess("SendMsg",
                    "file");
            break;
        case 102:
            StatisticsTools.commitRateSuccess("SendMsg",
                    "link");
            break;
        default:
            StatisticsTools.commitRateSuccess("SendMsg",
                    "other");
            break;
        }
    }

    @Override
    public final int sendProgress() {
        return mSendProgress;
    }

    @Override
    public final long senderId() {
        return mSenderId;
    }

    @Override
    public final MessageType messageType() {
        return mMessageType;
    }

    @Override
    public final CreatorType creatorType() {
        return mCreatorType;
    }

    @Override
    public final long createdAt() {
        return mCreatedAt;
    }

    @Override
    public final int unReadCount() {
        return mUnreadCount;
    }

    @Override
    public final int receiverCount() {
        return mTotalCount;
    }

    /**
     * Does nothing when logged out, already read, when the id is one isMessageOffline accepts, or
     * when the current user sent the message. Otherwise it queues the mid under its cid in
     * MessageReadTask; mIsRead is not changed here.
     */
    @Override
    public final void read() {
        if (!IMUtils.isLogin(null) || mIsRead || IMUtils.isMessageOffline(mMid)
                || getIMContext().getUid() == mSenderId) {
            return;
        }

        String cid = null;
        if (mConversation != null) {
            cid = mConversation.conversationId();
        }

        // A message with no conversation, or one whose id is empty, is never queued.
        if (!TextUtils.isEmpty(cid)) {
            MessageReadTask.getInstance().addMessage(cid, mMid);
        }
    }

    @Override
    public final boolean allReceiversRead() {
        return mUnreadCount == 0;
    }

    @Override
    public final boolean iHaveRead() {
        return mIsRead;
    }

    @Override
    public int recallStatus() {
        return mRecallStatus;
    }

    /**
     * Needs a login even for ids that isMessageOffline accepts. Those succeed at once without an
     * RPC; others are removed on the server as a one-element list of mids.
     */
    @Override
    public final void delete(final Callback<Void> listener) {
        TraceWrapper trace = null;

        try {
            trace = TraceUtil.startTrace("[TAG] Msg");
            trace.info("[API] Msg del " + mMid);

            if (!IMUtils.isLogin(listener)) {
                return;
            }

            new IMTask<Void, Void>(listener, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> listener) {
                    if (IMUtils.isMessageOffline(mMid)) {
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    } else {
                        List<Long> mids = new ArrayList<Long>(1);
                        mids.add(mMid);

                        IMModule.getInstance().getMessageRpc().removeMessages(mids, listener);
                    }
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    // The cache entry is removed only after success; cid is null when the message
                    // has no conversation.
                    if (rpcResult.mIsSuccess) {
                        String cid = (mConversation == null) ? null : mConversation.conversationId();

                        IMModule.getInstance().getMessageCache().remove(cid, MessageImpl.this);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    @Override
    public final MessageStatus status() {
        return mMessageStatus;
    }

    @Override
    public final long tag() {
        return mTag;
    }

    @Override
    public final String extension(String key) {
        return (mExtension == null) ? null : mExtension.get(key);
    }

    @Override
    public final long privateTag() {
        return mPrivateTag;
    }

    /**
     * An unchanged tag returns before the login check and before any task. The task has a null
     * listener, so the caller never learns the outcome.
     */
    @Override
    public final void updatePrivateTag(final long tag) {
        TraceWrapper trace = null;

        try {
            trace = TraceUtil.startTrace("[TAG] Msg");

            trace.info("[API] Msg updatePriTag, " + mMid + " tag=" + tag);

            if (mPrivateTag == tag) {
                return;
            }

            if (!IMUtils.isLogin(null)) {
                return;
            }

            new IMTask<Void, Void>(null, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> listener) {
                    if (IMUtils.isMessageOffline(mMid)) {
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    } else {
                        // The tag is set only for the current user, whose uid is the single entry
                        // in the list.
                        List<Long> ids = new ArrayList<Long>();
                        ids.add(getIMContext().getUid());

                        IMModule.getInstance().getMessageRpc().updateMemberTag(mMid, tag, ids, listener);
                    }
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    if (rpcResult.mIsSuccess) {
                        String cid = (mConversation == null) ? null : mConversation.conversationId();

                        // The cache is told the new tag only after a successful RPC; ids that
                        // isMessageOffline accepts skip the RPC and report success.
                        IMModule.getInstance().getMessageCache().updatePrivateTag(cid, MessageImpl.this, tag);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    @Override
    public final String privateExtension(String key) {
        return (mPrivateExtension == null) ? null : mPrivateExtension.get(key);
    }

    @Override
    public final void updatePrivateExtension(String key, String value) {
    }

    /**
     * Skips the RPC when both maps are null or the new map equals the current one. A null argument
     * over a non-null current map still proceeds, and mMid is sent as it is.
     */
    @Override
    public final void updateExtension(final Map<String, String> extension) {
        TraceWrapper trace = null;

        try {
            trace = TraceUtil.startTrace("[TAG] Msg");
            trace.info("[API] updateExt, mid=" + mMid);
            if ((mExtension == null && extension == null)
                    || (extension != null && extension.equals(mExtension))) {
                return;
            }

            if (!IMUtils.isLogin(null)) {
                return;
            }

            new IMTask<Void, Void>(null, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> listener) {
                    IMModule.getInstance().getMessageRpc().updateExtension(mMid, extension, listener);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    if (rpcResult.mIsSuccess) {
                        String cid = (mConversation == null) ? null : mConversation.conversationId();

                        // The cache receives the new map only after the server accepts it; the
                        // caller has no listener to learn the result.
                        IMModule.getInstance().getMessageCache().updateExtension(cid, MessageImpl.this, extension);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * An id that isMessageOffline accepts is rejected with 101002 before the login check.
     */
    @Override
    public final void unreadMembers(final Callback<List<MessageReceiver>> listener) {
        TraceWrapper trace = null;

        try {
            trace = TraceUtil.startTrace("[TAG] Msg");

            trace.info("[API] Msg unreadMember, " + mMid);

            if (IMUtils.isMessageOffline(mMid)) {
                CallbackUtils.onException(listener, "101002",
                        "PARAMETER_ERR message is offline");
                return;
            }

            if (!IMUtils.isLogin(listener)) {
                return;
            }

            new IMTask<Void, List<MessageReceiver>>(listener, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<List<MessageReceiver>> listener) {
                    IMModule.getInstance().getMessageRpc().getUnreadMembers(mMid, listener);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        // The size of the returned list is taken as the unread count. For example,
                        // 3 entries against a stored 4 triggers a cache update to 3 with the total
                        // unchanged.
                        int count = rpcResult.mRpcResult.size();
                        if (mUnreadCount != count) {
                            String cid = (mConversation == null) ? null : mConversation.conversationId();

                            // The field changes only if the cache update reports success, so field
                            // and cache stay in step.
                            if (IMModule.getInstance().getMessageCache().updateUnreadCount(
                                    cid, MessageImpl.this, count, mTotalCount)) {
                                mUnreadCount = count;
                            }
                        }
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    @Override
    public final MessageContent messageContent() {
        return mMessageContent;
    }

    @Override
    public final AudioStreamController getAudioStreamController() {
        return mController;
    }

    @Override
    public final boolean isAt() {
        // True only when the current user's uid is a key of the at-map; a null map means no one
        // was mentioned.
        return mAtOpenIds != null && mAtOpenIds.containsKey(getIMContext().getUid());
    }

    @Override
    public final Map<Long, String> atOpenIds() {
        return mAtOpenIds;
    }

    /**
     * Only the local cache changes, with no RPC; a logged-out call is silently ignored and no
     * result is reported.
     */
    @Override
    public final void updateLocalExtras(final Map<String, String> extras) {
        if (!IMUtils.isLogin(null)) {
            return;
        }

        new IMTask<Void, Void>(null, false, getIMContext().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
                String cid = (mConversation == null) ? null : mConversation.conversationId();
                IMModule.getInstance().getMessageCache().updateLocalExtras(cid, MessageImpl.this, extras);
            }
        }.start();
    }

    @Override
    public final Map<String, String> localExtras() {
        return mLocalExtras;
    }

    @Override
    public final void messageReceivers(final Callback<List<MessageReceiver>> listener) {
        TraceWrapper trace = null;

        try {
            trace = TraceUtil.startTrace("[TAG] Msg");

            trace.info("[API] Msg receiver, " + mMid);

            // Same offline and login checks as unreadMembers, but the full receiver list with read
            // states is requested.
            if (IMUtils.isMessageOffline(mMid)) {
                CallbackUtils.onException(listener, "101002",
                        "PARAMETER_ERR message is offline");
                return;
            }

            if (!IMUtils.isLogin(listener)) {
                return;
            }

            final StatisticsTools.TimingStatistics statistics =
                    StatisticsTools.getTimingStatistics("ListMsgReceiver");
            statistics.start();

            new IMTask<Void, List<MessageReceiver>>(listener, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<List<MessageReceiver>> listener) {
                    IMModule.getInstance().getMessageRpc().listMemberReadStatus(null, mMid, listener);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        TraceUtil.logInfo("[TAG] Msg receiver after", "[API] msg receivers " + rpcResult.mRpcResult.size());

                        // Counting runs as a separate executor job, so the timing ends and
                        // rpcResult returns without waiting for the unread count to be refreshed.
                        getIMContext().getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                int count = 0;
                                List<MessageReceiver> receivers = rpcResult.mRpcResult;
                                // Counts receivers whose status is anything but READ, skipping
                                // null entries. For example, [READ, UNREAD, null] gives 1.
                                for (MessageReceiver receiver : receivers) {
                                    if (receiver != null && receiver.readStatus() != ReadStatus.READ) {
                                        ++count;
                                    }
                                }

                                if (mUnreadCount != count) {
                                    String cid = (mConversation == null) ? null : mConversation.conversationId();

                                    if (IMModule.getInstance().getMessageCache().updateUnreadCount(
                                            cid, MessageImpl.this, count, mTotalCount)) {
                                        mUnreadCount = count;
                                    }
                                }
                            }
                        });
                    }

                    statistics.end();
                    return rpcResult;
                }

            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Equal messages answer 0 without a task. A message from the same conversation is measured by
     * the cache. Any other message fails with 101002.
     */
    @Override
    public final void compareOffset(final Message target, final CreatorType creatorType,
            final Callback<Integer> listener) {
        if (equals(target)) {
            CallbackUtils.onSuccess(listener, 0);
        } else if (mConversation != null && mConversation.equals(target.conversation())) {
            if (!IMUtils.isLogin(listener)) {
                return;
            }

            new IMTask<Void, Integer>(listener, false, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Integer> listener) {
                    int offset = IMModule.getInstance().getMessageCache().compareOffset(
                            mConversation.conversationId(),
                            MessageImpl.this,
                            target,
                            creatorType);
                    // A cache result of 0 is read as "not found", because equal messages were
                    // already answered above.
                    if (offset == 0) {
                        listener.onException("101002",
                                "PARAMETER_ERR message not exist");
                    } else {
                        listener.onSuccess(Integer.valueOf(offset));
                    }
                }
            }.start();
        } else {
            CallbackUtils.onException(listener, "101002",
                    "PARAMETER_ERR message not in same conversation");
        }
    }

    @Override
    public final void getOffsetMessage(final int offset, final CreatorType creatorType,
            final boolean isContinued, final Callback<Message> listener) {
        // Offset 0 returns this message with no lookup or login check; other offsets need a
        // conversation and a login.
        if (offset == 0) {
            CallbackUtils.onSuccess(listener, this);
        } else if (mConversation == null) {
            CallbackUtils.onException(listener, "101002",
                    "PARAMETER_ERR conversation is null");
        } else if (!IMUtils.isLogin(listener)) {
            return;
        } else {
            new IMTask<Void, Message>(listener, false, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Message> listener) {
                    Message msg = IMModule.getInstance().getMessageCache().getOffsetMessage(
                            mConversation.conversationId(), MessageImpl.this, offset, creatorType, isContinued);
                    // The cache's answer is passed on as it is, so the listener may receive null
                    // when no message lies at that offset.
                    listener.onSuccess(msg);
                }
            }.start();
        }
    }

    /**
     * Two messages are equal when their conversations are equal and either their mids match, or
     * their senders match and both carry the same non-empty local id. A message with no
     * conversation equals only itself.
     */
    @Override
    public final boolean equals(Object o) {
        boolean res = false;

        if (o != null && o instanceof MessageImpl) {
            if (o == this) {
                res = true;
            } else {
                MessageImpl m = (MessageImpl) o;

                if (mConversation != null
                        && mConversation.equals(m.mConversation)
                        && (m.mMid == mMid || (m.mSenderId == mSenderId
                        && !TextUtils.isEmpty(mLocalId) && mLocalId.equals(m.mLocalId)))) {
                    res = true;
                }
            }
        }

        return res;
    }

    @Override
    public final int compareTo(Message o) {
        // Orders by creation time, with a null argument sorting first. Only the sign of the long
        // difference is kept, so a gap such as 2^32 ms is not lost the way a cast to int would
        // lose it.
        long res = o == null ? 1 : mCreatedAt - o.createdAt();
        return res < 0 ? -1 : (res > 0 ? 1 : 0);
    }

    /**
     * Rejects, with code 400 and in this order, messages that are already recalled (status 1),
     * messages not in SENT state, and messages from other senders. The 30-minute window is checked
     * only by canRecall.
     */
    @Override
    public void recallMessage(final Callback<Void> listener) {
        // 如果已经是撤回的消息了 则不需要发送到服务器了
        if (mRecallStatus == 1) {
            CallbackUtils.onException(listener, "400", "400 message has been recalled already");
            return;
        }

        // 如果还是未发送出去的消息 则不能撤回
        if (mMessageStatus != MessageStatus.SENT) {
            CallbackUtils.onException(listener, "400", "400 message has not been sent");
            return;
        }

        // 接收到的消息不能执行撤回操作
        if (mSenderId != getIMContext().getUid()) {
            CallbackUtils.onException(listener, "400", "400 received message can not be recalled");
            return;
        }

        TraceWrapper trace = null;

        try {
            trace = TraceUtil.startTrace("[TAG] recall message start msgId:" + mMid);

            if (!IMUtils.isLogin(listener)) {
                return;
            }

            new IMTask<Void, Void>(listener, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> listener) {
                    IMModule.getInstance().getMessageRpc().recallMessage(mMid, listener);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    // Runs only when the RPC succeeded.
                    if (rpcResult.mIsSuccess) {
                        // Records recall status 1 through the cache only after the server accepts
                        // the recall.
                        updateLocalRecallStatus(1);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * Writes the status to the message cache on the executor; when logged out it does nothing and
     * reports nothing.
     */
    @Override
    public void updateLocalRecallStatus(final int recallStatus) {
        if (IMUtils.isLogin(null)) {
            new IMTask<Void, Void>(null, false, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
                    String cid = (mConversation == null) ? null : mConversation.conversationId();
                    IMModule.getInstance().getMessageCache().updateRecallStatus(cid, MessageImpl.this, recallStatus);
                }
            }.start();
        }
    }

    @Override
    public boolean canRecall() {
        // All four must hold: own message, SENT, inside the window, not recalled. The window test
        // is strict, so at exactly T + 1,800,000 it is already false; with mSentLocalTime still 0
        // it is false for any current clock.
        return mSenderId == getIMContext().getUid()
                && mMessageStatus == MessageStatus.SENT
                && mSentLocalTime + RECALL_LIMIT_TIME > System.currentTimeMillis()
                && mRecallStatus == 0;
    }

    /**
     * Empty hook that checkAndSave calls just before the first local save; subclasses may override
     * it.
     */
    public void doAfter() {
    }

    public static boolean isFirstMessage(MessageImpl message) {
        // Null-safe; only an mFlag of exactly 1 counts.
        return message != null && message.mFlag == 1;
    }

    /**
     * When set, newInstance delegates creation to it, so every message built through newInstance
     * can be of the proxy's type.
     */
    static MessageProxy mProxy;

    public static MessageImpl newInstance() {
        if (mProxy == null) {
            return new MessageImpl();
        } else {
            return mProxy.newInstance();
        }
    }
}
