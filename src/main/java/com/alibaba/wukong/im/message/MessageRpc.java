/*
 * Wraps each message operation in a server call. It checks the arguments first; a bad argument is
 * reported to the callback with code 101002, and no request is made. Otherwise it builds a request
 * handler around the callback and passes it, with the arguments, to a service from ServiceFactory,
 * or from SyncEngine when marking messages read. Most handlers map the server model to the
 * caller's value in convertDo, while two override onSuccess to hand raw models to UserConverter.
 * Several handlers record a success or failure rate against the request URL, and most calls log a
 * trace keyed by the handler's mid before the request goes out.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.analytics.StatisticsTools;
import com.alibaba.wukong.idl.im.client.IDLMessageService;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.alibaba.wukong.idl.im.client.IDLSendService;
import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.SendResultModel;
import com.alibaba.wukong.idl.im.models.SenderMessageStatusModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageReceiver;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.base.IMUtils;
import com.alibaba.wukong.base.RPCRequestHandler;
import com.alibaba.wukong.im.base.RequestTimeoutFilter;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.user.UserConverter;
import com.alibaba.wukong.im.utils.Utils;
import com.alibaba.wukong.sync.SyncEngine;
import com.alibaba.wukong.sync.SyncRequestHandler;
import com.selrovel.idl.client.ServiceFactory;
import com.selrovel.protocol.core.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <h1>Overview</h1>
 *
 * <p> MessageRpc rpc实现类
 */
public class MessageRpc {

    /**
     * 默认rpc超时
     */
    private static final long DEFAULT_SEND_TIMEOUT = 120 * 1000L;

    /**
     * 发送消息，非转发消息
     *
     * @param message  消息
     * @param callback 回调
     */
    public void sendMessage(final MessageImpl message, final Callback<MessageImpl> callback) {
        // A null message can't be sent. The callback, when given, gets the parameter error and no
        // request is made.
        if (message == null) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR message is null");
            }
            return;
        }
        // The handler keeps the caller's message and fills it in place on a reply instead of
        // building a new object, so the caller's reference ends up holding the server id, times
        // and SENT status.
        RPCRequestHandler<SendResultModel, MessageImpl> rpcHandler =
                new RPCRequestHandler<SendResultModel, MessageImpl>(callback) {
                    @Override
                    public MessageImpl convertDo(SendResultModel rpcDo) {
                        MessageImpl result = null;
                        if (rpcDo != null) {
                            // Utils.longValue unwraps the boxed reply fields. The server's id and
                            // creation time replace the local values, and mLastModify starts out
                            // equal to the creation time.
                            message.mMid = Utils.longValue(rpcDo.messageId);
                            message.mCreatedAt = Utils.longValue(rpcDo.createdAt);
                            message.mLastModify = message.mCreatedAt;
                            message.mMessageStatus = Message.MessageStatus.SENT;
                            SenderMessageStatusModel status = rpcDo.model;
                            // Read counts are set only when the reply carries a sender status
                            // model; otherwise the message keeps whatever counts it already had.
                            if (status != null) {
                                message.mUnreadCount = Utils.intValue(rpcDo.model.unReadCount);
                                message.mTotalCount = Utils.intValue(rpcDo.model.totalCount);
                            }
                            result = message;
                        }
                        // A null reply yields null and leaves the message untouched.
                        return result;
                    }
                };
        // The trace is keyed by the handler's mid, so this send can be followed across log lines.
        TraceUtil.traceWithMid(rpcHandler.getMid(), "[TAG] MsgRpc", "[RPC] sendMsg");
        // The filter puts a 120-second limit (120 * 1000 ms) on the send. It has to be added
        // before send is called so that it applies to this request.
        rpcHandler.addBeforeFiler(new RequestTimeoutFilter(DEFAULT_SEND_TIMEOUT));
        // The wire model is built from the message plus the current user's nick taken from
        // IMContext.
        ServiceFactory.get(IDLSendService.class).send(
                MessageConverter.buildMessageModel(message, IMContext.getInstance().getNick()), rpcHandler);
    }

    /**
     * 标为已读消息
     *
     * @param headers    扩张字段
     * @param messageIds 消息列表
     * @param callback   回调
     */
    public void readMessages(final Map<String, String> headers, final List<Long> messageIds,
                             final Callback<Void> callback) {
        // An empty or null id list is refused up front instead of being sent as an empty request.
        if (messageIds == null || messageIds.isEmpty()) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR messageIds is null or empty");
            }
            return;
        }
        // Marking messages read goes through SyncEngine with a SyncRequestHandler that carries the
        // caller's headers, unlike the other calls here, which use ServiceFactory.
        SyncRequestHandler<Void> rpcHandler = new SyncRequestHandler<Void>(headers) {

            @Override
            public void onSuccess(Void data) {
                if (callback != null) {
                    callback.onSuccess(data);
                }

                //rate
                Request.Builder builder = this.getRequestBuilder();
                // The request builder may be absent, so the success rate is recorded only when a
                // URL can be read from it.
                if (builder != null) {
                    StatisticsTools.commitRateSuccess(builder.url());
                }
            }

            @Override
            public void onException(String code, String reason) {
                // The caller is told first so it gets the error even when no request builder
                // exists for the rate record.
                super.onException(code, reason);
                if (callback != null) {
                    callback.onException(code, reason);
                }
                Request.Builder builder = this.getRequestBuilder();
                // The failure rate is recorded the same way, with the error code and an empty
                // detail string, and only when a builder exists.
                if (builder != null) {
                    StatisticsTools.commitRateFailure(builder.url(), code, "");
                }
            }
        };
        SyncEngine.get(IDLMessageStatusService.class).updateToRead(messageIds, rpcHandler);
    }

    /**
     * 未读成员列表
     *
     * @param messageId 消息id
     * @param callback  回调
     */
    public void getUnreadMembers(long messageId, Callback<List<MessageReceiver>> callback) {
        // Ids of zero or below count as invalid and are never sent.
        if (messageId <= 0) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR invalid messageId");
            }
            return;
        }
        RPCRequestHandler<List<UnReadMemberModel>, List<MessageReceiver>> rpcHandler =
                new RPCRequestHandler<List<UnReadMemberModel>, List<MessageReceiver>>(
                        callback) {
                    // onSuccess is overridden so the raw member models and the caller's callback
                    // go straight to UserConverter.convertUnreadMembers, which builds the list for
                    // the caller. That is why convertDo just returns null.
                    @Override
                    public void onSuccess(List<UnReadMemberModel> models) {
                        UserConverter.convertUnreadMembers(models, callback);
                    }

                    @Override
                    public List<MessageReceiver> convertDo(List<UnReadMemberModel> rpcDo) {
                        return null;
                    }
                };
        TraceUtil.traceWithMid(rpcHandler.getMid(), "[TAG] MsgRpc", "[RPC] unreadMembers");
        ServiceFactory.get(IDLMessageService.class).listUnreadMembers(messageId, rpcHandler);
    }

    /**
     * 拉取消息
     *
     * @param conversationId 会话id
     * @param message        参考消息
     * @param forward        表示从参考消息的向前还是向后
     * @param maxCount       最大拉取数量
     * @param callback       回调
     */
    public void listMessages(final String conversationId, MessageImpl message, boolean forward,
                             int maxCount, final Callback<List<MessageImpl>> callback) {
        // A null or empty conversation id is refused, since every fetch is scoped to one
        // conversation.
        if (TextUtils.isEmpty(conversationId)) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR conversationId is empty");
            }
            return;
        }
        //参考消息为空时时间为0；非forward且时间不大于0时传入Long.MAX_VALUE
        long modified = message == null ? 0 : message.mCreatedAt;
        RPCRequestHandler<List<MessageModel>, List<MessageImpl>> rpcHandler =
                new RPCRequestHandler<List<MessageModel>, List<MessageImpl>>(callback, 5000l) {
                    @Override
                    public List<MessageImpl> convertDo(List<MessageModel> rpcDo) {
                        // The success rate is recorded in convertDo, which runs on a reply, and
                        // the failure rate in onException below.
                        StatisticsTools.commitRateSuccess(getUrl());
                        List<MessageImpl> messages = new ArrayList<MessageImpl>();
                        if (rpcDo != null) {
                            // The conversation is looked up in the cache once per reply and shared
                            // by every message converted from it.
                            ConversationImpl conversation =
                                    IMModule.getInstance().getConversationCache().queryByCid(conversationId);
                            for (MessageModel messageModel : rpcDo) {
                                // Null entries in the reply are skipped, so the returned list can
                                // be shorter than the reply but is never null, even for a null
                                // reply.
                                if (messageModel != null) {
                                    messages.add(MessageConverter
                                            .getMessageFromModel(messageModel,
                                                    IMContext.getInstance().getUid(), conversation));
                                }
                            }
                        }
                        return messages;
                    }

                    @Override
                    public void onException(String code, String reason) {
                        super.onException(code, reason);
                        StatisticsTools.commitRateFailure(getUrl(), code, "");
                    }
                };
        // Example: a null reference message with forward false gives modified 0, which becomes
        // Long.MAX_VALUE; with forward true it stays 0. The handler never reads modified, so
        // adjusting it after the handler is built is fine.
        if (!forward && modified <= 0) {
            modified = Long.MAX_VALUE;
        }
        TraceUtil.traceWithMid(rpcHandler.getMid(), "[TAG] MsgRpc", "[RPC] listMsgs");
        ServiceFactory.get(IDLMessageService.class)
                .listMessages(conversationId, forward, modified, maxCount, rpcHandler);
    }

    /**
     * 转发消息
     *
     * @param message  消息
     * @param toCid    待转发的会话id
     * @param callback 回调
     */
    public void forward(final MessageImpl message, final String toCid,
                        final Callback<MessageImpl> callback) {
        // Both the source message and the target conversation id are required, and each missing
        // one returns before any request.
        if (message == null) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR forward message is null");
            }
            return;
        }
        if (TextUtils.isEmpty(toCid)) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR toConversationId is empty");
            }
            return;
        }

        // One uuid is made before the request. It is used both in the forward model and as the
        // result's mLocalId, so the local copy and the request share that id.
        final String uuid = IMUtils.uuid();
        RPCRequestHandler<SendResultModel, MessageImpl> rpcHandler =
                new RPCRequestHandler<SendResultModel, MessageImpl>(callback) {
                    @Override
                    public MessageImpl convertDo(SendResultModel rpcDo) {
                        StatisticsTools.commitRateSuccess(getUrl());
                        MessageImpl result = null;
                        if (rpcDo != null) {
                            // The result is a new message copied from the source, so the source
                            // message stays as it was. The copy is then pointed at the target
                            // conversation from the cache.
                            result = MessageImpl.newInstance();
                            MessageConverter.copyMessage(message, result, false);
                            result.mConversation =
                                    IMModule.getInstance().getConversationCache().queryByCid(toCid);

                            result.mLocalId = uuid;
                            // The forwarded copy is marked as sent by the current user. It also
                            // takes the reply's id and times, SENT status, and mIsRead true.
                            result.mSenderId = IMContext.getInstance().getUid();
                            result.mMid = Utils.longValue(rpcDo.messageId);
                            result.mCreatedAt = Utils.longValue(rpcDo.createdAt);
                            result.mLastModify = result.mCreatedAt;
                            result.mMessageStatus = Message.MessageStatus.SENT;
                            result.mIsRead = true;
                            SenderMessageStatusModel status = rpcDo.model;
                            if (status != null) {
                                result.mUnreadCount = Utils.intValue(rpcDo.model.unReadCount);
                                result.mTotalCount = Utils.intValue(rpcDo.model.totalCount);
                            }
                            // doAfter runs last, after every field above has been set.
                            result.doAfter();
                        }
                        return result;
                    }

                    @Override
                    public void onException(String code, String reason) {
                        super.onException(code, reason);
                        StatisticsTools.commitRateFailure(getUrl(), code, "");
                    }
                };

        TraceUtil.traceWithMid(rpcHandler.getMid(), "[TAG] MsgRpc", "[RPC] fwdMsg");
        IDLSendService sendService = ServiceFactory.get(IDLSendService.class);
        // The request carries the source message's server id (mMid) rather than its content, along
        // with its template id and push model.
        sendService.forward(MessageConverter
                .buildForwardModel(uuid, message.mMid, toCid, IMContext.getInstance().getNick(),
                        message.mTemplateId, message.mXPNPushModel), rpcHandler);
    }

    /**
     * 更新单聊消息的tag标记
     *
     * @param xid       消息id
     * @param xt        消息tag
     * @param uids      展开角色用户id列表
     * @param callback  回调
     */
    public void updateMemberTag(long xid, long xt, List<Long> uids, Callback<Void> callback) {
        // A message id above zero and a non-empty uid list are both required. Each failure returns
        // before any request is made.
        if (xid <= 0) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR invalid messageId");
            }
            return;
        }
        if (uids == null || uids.isEmpty()) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR openIds is null or empty");
            }
            return;
        }
        // With a Void reply there is nothing to convert, so convertDo passes the reply through.
        RPCRequestHandler<Void, Void> rpcHandler = new RPCRequestHandler<Void, Void>(callback) {
            @Override
            public Void convertDo(Void rpcDo) {
                return rpcDo;
            }
        };
        TraceUtil.traceWithMid(rpcHandler.getMid(), "[TAG] MsgRpc", "[RPC] updateMsgPriTag");
        // The service takes the uid list first, then the message id and tag.
        ServiceFactory.get(IDLMessageService.class)
                .updateMemberTag(uids, xid, xt, rpcHandler);
    }

    /**
     * 更新消息的扩展字段
     *
     * @param xid       消息id
     * @param ext       消息扩展字段
     * @param uids      展开角色用户id列表
     * @param callback  回调
     */
    public void updateMemberExtension(long xid, Map<String, String> ext, List<Long> uids, Callback<Void> callback) {
        // Same checks as updateMemberTag: a positive id and a non-empty uid list. The extension
        // map itself is not checked and is passed as given.
        if (xid <= 0) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR invalid messageId");
            }
            return;
        }
        if (uids == null || uids.isEmpty()) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR openIds is null or empty");
            }
            return;
        }
        RPCRequestHandler<Void, Void> rpcHandler = new RPCRequestHandler<Void, Void>(callback) {
            @Override
            public Void convertDo(Void rpcDo) {
                return rpcDo;
            }
        };
        TraceUtil.traceWithMid(rpcHandler.getMid(), "[TAG] MsgRpc", "[RPC] updateMsgPriExt");
        ServiceFactory.get(IDLMessageService.class)
                .updateMemberExtension(uids, xid, ext, rpcHandler);
    }

    /**
     * 获取消息
     *
     * @param messageId  消息id
     * @param cid        会话id
     * @param callback   回调
     */
    public void getMessage(long messageId, final String cid, final Callback<MessageImpl> callback) {
        if (messageId <= 0) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR invalid messageId");
            }
            return;
        }
        RPCRequestHandler<MessageModel, MessageImpl> rpcHandler =
                new RPCRequestHandler<MessageModel, MessageImpl>(
                        callback) {
                    @Override
                    public MessageImpl convertDo(MessageModel rpcDo) {
                        // Before conversion, when the reply's base message carries an openIdEx,
                        // that user's tag is updated through UserConverter.
                        if (rpcDo != null) {
                            if (rpcDo.baseMessage != null &&
                                    rpcDo.baseMessage.openIdEx != null) {
                                long openId = Utils.longValue(rpcDo.baseMessage.openIdEx.openId);
                                long tag = Utils.longValue(rpcDo.baseMessage.openIdEx.tag);
                                UserConverter.updateUser(openId, tag);
                            }
                        }
                        // Conversion runs even when rpcDo is null. The conversation comes from the
                        // cache by the cid the caller passed.
                        return MessageConverter.getMessageFromModel(rpcDo,
                                IMContext.getInstance().getUid(),
                                IMModule.getInstance().getConversationCache().queryByCid(cid));
                    }
                };
        TraceUtil.traceWithMid(rpcHandler.getMid(), "[TAG] MsgRpc", "[RPC] getMsg");
        ServiceFactory.get(IDLMessageService.class).getMessageById(messageId, rpcHandler);
    }

    /**
     * Sends new extension fields for one message. An id of zero or less is refused, and the Void
     * reply is passed through unchanged.
     */
    public void updateExtension(long messageId, Map<String, String> extension,
                                final Callback<Void> callback) {
        if (messageId <= 0) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR invalid messageId");
            }
            return;
        }
        RPCRequestHandler<Void, Void> rpcHandler =
                new RPCRequestHandler<Void, Void>(callback) {
                    @Override
                    public Void convertDo(Void rpcDo) {
                        return rpcDo;
                    }
                };
        ServiceFactory.get(IDLMessageService.class).updateExtension(messageId, extension, rpcHandler);
    }

    /**
     * 获取消息参与者的阅读状态
     *
     * @param openIds   用户id列表
     * @param messageId 消息id
     * @param callback  回调
     */
    public void listMemberReadStatus(List<Long> openIds, long messageId, final Callback<List<MessageReceiver>> callback) {
        // Only the message id is checked; openIds goes to the service as given.
        if (messageId <= 0) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR invalid messageId");
            }
            return;
        }
        RPCRequestHandler<List<MemberMessageStatusModel>, List<MessageReceiver>> rpcHandler = new RPCRequestHandler<List<MemberMessageStatusModel>, List<MessageReceiver>>(callback) {

            // Like getUnreadMembers, onSuccess hands the raw status models and the callback to
            // UserConverter.convertMessageReceivers, after recording the success rate, so
            // convertDo returns null.
            @Override
            public void onSuccess(List<MemberMessageStatusModel> rpcDo) {
                StatisticsTools.commitRateSuccess(getUrl());
                UserConverter.convertMessageReceivers(rpcDo, callback);
            }

            @Override
            public List<MessageReceiver> convertDo(List<MemberMessageStatusModel> rpcDo) {
                return null;
            }

            @Override
            public void onException(String code, String reason) {
                super.onException(code, reason);
                StatisticsTools.commitRateFailure(getUrl(), code, "");
            }
        };
        TraceUtil.traceWithMid(rpcHandler.getMid(), "[TAG] MsgRpc", "[RPC] listMsgReceiver");
        ServiceFactory.get(IDLMessageService.class).listMemberStatusByMessageId(openIds, messageId, rpcHandler);
    }

    /**
     * 删除消息
     *
     * @param messageIds  消息id列表
     * @param callback  回调
     */
    public void removeMessages(List<Long> messageIds, Callback<Void> callback) {
        // A null or empty list is refused, so the server only ever gets at least one id.
        if (messageIds == null || messageIds.isEmpty()) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR messageIds is null or empty");
            }
            return;
        }
        RPCRequestHandler<Void, Void> rpcHandler = new RPCRequestHandler<Void, Void>(callback) {
            @Override
            public Void convertDo(Void rpcDo) {
                // The success rate is recorded in convertDo and the failure rate in onException,
                // each against the request URL.
                StatisticsTools.commitRateSuccess(getUrl());
                return rpcDo;
            }

            @Override
            public void onException(String code, String reason) {
                super.onException(code, reason);
                StatisticsTools.commitRateFailure(getUrl(), code, "");
            }
        };
        TraceUtil.traceWithMid(rpcHandler.getMid(), "[TAG] MsgRpc", "[RPC] DelMsgs");
        ServiceFactory.get(IDLMessageService.class).removes(messageIds, rpcHandler);
    }

    /**
     * 撤回消息
     *
     * @param messageId  消息id
     * @param callback  回调
     */
    public void recallMessage(Long messageId, Callback<Void> callback) {
        // Ids of zero or less are refused before the recall request is made.
        if (messageId <= 0) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR invalid messageId");
            }
            return;
        }

        RPCRequestHandler<Void, Void> rpcHandler = new RPCRequestHandler<Void, Void>(callback) {
            @Override
            public Void convertDo(Void rpcDo) {
                StatisticsTools.commitRateSuccess(getUrl());
                return rpcDo;
            }

            @Override
            public void onException(String code, String reason) {
                super.onException(code, reason);
                StatisticsTools.commitRateFailure(getUrl(), code, "");
            }
        };
        TraceUtil.traceWithMid(rpcHandler.getMid(), "[TAG] MsgRpc", "[RPC] RecallMsgs");
        ServiceFactory.get(IDLMessageService.class).recallMessage(messageId, rpcHandler);
    }
}
