/*
 * Wraps each conversation operation of the remote IDLConversationService, plus one TypingService
 * call, in a client method that checks its arguments, builds an RPCRequestHandler around the
 * caller's Callback and sends the request through ServiceFactory. Bad arguments are reported at
 * once on the listener with code 101002, and nothing is sent. Each handler's convertDo turns the
 * service's model result into the type the listener expects, mostly ConversationImpl built with
 * the current user id from IMContext. Many handlers also record success or failure rates with
 * StatisticsTools, and most requests are traced with the handler's mid. listMembers also refreshes
 * the shared conversation cache.
 */
package com.alibaba.wukong.im.conversation;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.analytics.StatisticsTools;
import com.alibaba.wukong.idl.im.client.IDLConversationService;
import com.alibaba.wukong.idl.im.models.CodeModel;
import com.alibaba.wukong.idl.im.models.ConversationCardModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.typing.client.TypingService;
import com.alibaba.wukong.idl.typing.models.TypingModel;
import com.alibaba.wukong.im.CodeInfo;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationCard;
import com.alibaba.wukong.im.Member;
import com.alibaba.wukong.im.base.CodeInfoImpl;
import com.alibaba.wukong.base.RPCRequestHandler;
import com.alibaba.wukong.im.base.RequestTimeoutFilter;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.user.UserConverter;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.idl.client.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Declares no fields, so one instance can serve every caller and calls can come in any order. Each
 * method returns as soon as the request is handed off, and results arrive only through the
 * Callback.
 */
public class ConversationRpc {

    /**
     * listNewest
     *
     * @param count    count
     * @param listener listener
     */
    public void listNewest(final int count, final Callback<List<ConversationImpl>> listener) {
        // A zero or negative count is rejected before any handler is built, so no request is sent
        // or traced for it.
        if (count <= 0) {
            listener.onException("101002", "PARAMETER_ERR count must > 0");
            return;
        }

        // The handler is typed from the service result (List<ConversationModel>) to the listener's
        // result (List<ConversationImpl>); whatever convertDo returns is what the listener is
        // given.
        final RPCRequestHandler<List<ConversationModel>, List<ConversationImpl>> handler =
                new RPCRequestHandler<List<ConversationModel>, List<ConversationImpl>>(listener) {

                    @Override
                    public List<ConversationImpl> convertDo(List<ConversationModel> rpcDo) {
                        // The success rate is recorded under the handler's own URL as soon as
                        // conversion begins, before any model is converted.
                        StatisticsTools.commitRateSuccess(getUrl());
                        List<ConversationImpl> conversations = new ArrayList<ConversationImpl>();
                        for (ConversationModel model : rpcDo) {
                            // The uid is read from IMContext for each model, so each conversation
                            // is built relative to the user logged in when the result arrives.
                            conversations.add(ConversationImpl.fromConversationModel(model, IMContext.getInstance().getUid()));
                        }
                        return conversations;
                    }

                    @Override
                    public void onException(final String code, final String reason) {
                        // super runs first so the listener still learns of the error; the failure
                        // is then counted with the code and an empty detail string.
                        super.onException(code, reason);
                        StatisticsTools.commitRateFailure(getUrl(), code, "");
                    }
                };
        // Tagging the trace with the handler's mid lets this log line be matched to the request
        // that follows.
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] listNewest");
        // The call only queues the request; the handler above receives the result or the error
        // later.
        ServiceFactory.get(IDLConversationService.class).listNewest(count, handler);
    }

    /**
     * listConversations
     */
    public void listConversations(final Long cursor, final int count, final Callback<List<ConversationImpl>> listener) {
        // Same count rule as listNewest. cursor is a boxed Long and is not checked, so null
        // reaches the service as given.
        if (count <= 0) {
            listener.onException("101002", "101002 count must > 0");
            return;
        }
        final RPCRequestHandler<List<ConversationModel>, List<ConversationImpl>> handler =
                new RPCRequestHandler<List<ConversationModel>, List<ConversationImpl>>(listener) {

                    @Override
                    public List<ConversationImpl> convertDo(List<ConversationModel> rpcDo) {
                        // Unlike listNewest, this handler records no success or failure
                        // statistics; it only converts the models.
                        List<ConversationImpl> col = new ArrayList<ConversationImpl>();
                        for (ConversationModel model : rpcDo) {
                            col.add(ConversationImpl.fromConversationModel(model, IMContext.getInstance().getUid()));
                        }
                        return col;
                    }
                };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] listConvs");
        ServiceFactory.get(IDLConversationService.class).listConversations(cursor, count, handler);
    }

    /**
     * listGroup
     *
     * @param cursor   cursor
     * @param count    number
     * @param listener listenr
     */
    public void listGroup(final Long cursor, final int count, final Callback<List<ConversationImpl>> listener) {
        // A count of 0 or below is answered with 101002 and no request is made.
        if (count <= 0) {
            listener.onException("101002", "101002 count must > 0");
            return;
        }

        final RPCRequestHandler<List<ConversationModel>, List<ConversationImpl>> handler =
                new RPCRequestHandler<List<ConversationModel>, List<ConversationImpl>>(listener) {

                    @Override
                    public List<ConversationImpl> convertDo(List<ConversationModel> rpcDo) {
                        // Recorded before the loop, so the success is counted even if a later
                        // conversion step throws.
                        StatisticsTools.commitRateSuccess(getUrl());
                        List<ConversationImpl> col = new ArrayList<ConversationImpl>();
                        for (ConversationModel model : rpcDo) {
                            col.add(ConversationImpl.fromConversationModel(model, IMContext.getInstance().getUid()));
                        }
                        return col;
                    }

                    @Override
                    public void onException(final String code, final String reason) {
                        super.onException(code, reason);
                        StatisticsTools.commitRateFailure(getUrl(), code, "");
                    }
                };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] listGroup");
        // cursor and count go to listGroup unchanged; paging is left to the service.
        ServiceFactory.get(IDLConversationService.class).listGroup(cursor, count, handler);
    }

    /**
     * getById
     *
     * @param conversationId conversationid
     * @param listener       listener
     */
    public void getById(final String conversationId, final Callback<ConversationImpl> listener) {
        // TextUtils.isEmpty treats null and "" the same, so both are rejected here.
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }

        final RPCRequestHandler<ConversationModel, ConversationImpl> handler =
                new RPCRequestHandler<ConversationModel, ConversationImpl>(listener) {

                    @Override
                    public ConversationImpl convertDo(ConversationModel rpcDo) {
                        StatisticsTools.commitRateSuccess(getUrl());
                        // One model in, one ConversationImpl out, built against the current uid.
                        return ConversationImpl.fromConversationModel(rpcDo, IMContext.getInstance().getUid());
                    }

                    @Override
                    public void onException(final String code, final String reason) {
                        super.onException(code, reason);
                        StatisticsTools.commitRateFailure(getUrl(), code, "");
                    }
                };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] getConv");
        // Fetches through getByIdUnlimited rather than a plain getById on the service.
        ServiceFactory.get(IDLConversationService.class).getByIdUnlimited(conversationId, handler);
    }

    /**
     * create
     *
     * @param model            model
     * @param sendMessageModel sendMessageModel
     * @param listener         listener
     */
    public void create(final CreateConversationModel model, final SendMessageModel sendMessageModel, final Callback<ConversationImpl> listener) {

        // The null check must come first because the next check reads model.openIds.
        if (model == null) {
            listener.onException("101002", "101002 model is null");
            return;
        }

        // At least one other member is needed: a null or empty openIds list is rejected before any
        // request.
        if (model.openIds == null || model.openIds.size() == 0) {
            listener.onException("101002", "101002 openid is empty");
            return;
        }

        // The service answers with only the new conversation id as a String, so convertDo builds
        // the rest of the conversation locally from the request model.
        final RPCRequestHandler<String, ConversationImpl> handler = new RPCRequestHandler<String, ConversationImpl>(listener) {

            @Override
            public ConversationImpl convertDo(String rpcDo) {
                StatisticsTools.commitRateSuccess(getUrl());
                ConversationImpl co = new ConversationImpl();
                co.mCid = rpcDo;
                // The creator is not in openIds, so one is added: for example, 3 open ids give a
                // total member count of 4.
                co.mTotalMemberCount = model.openIds.size() + 1;
                // Only an explicit type of 1 is kept; a null type or any other value, such as 5,
                // becomes type 2.
                if ((model.type != null) && (model.type == 1)) {
                    co.mConversationType = 1;
                } else {
                    co.mConversationType = 2;
                }
                co.mTitle = model.title;
                co.mIcon = model.icon;
                // The creation time comes from the device clock at conversion time, not from the
                // server.
                co.mCreateAt = System.currentTimeMillis();
                // Utils.longValue turns the model's boxed tag into the primitive long the field
                // holds.
                co.mTag = Utils.longValue(model.tag);
                co.mExtension = model.extension;
                return co;
            }

            @Override
            public void onException(final String code, final String reason) {
                super.onException(code, reason);
                StatisticsTools.commitRateFailure(getUrl(), code, "");
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] createConv");
        // sendMessageModel is not checked here and goes to the service as given, null included.
        ServiceFactory.get(IDLConversationService.class).create(model, sendMessageModel, handler);
    }

    /**
     * listMembers
     *
     * @param conversationId conversationid
     * @param offset   offset
     * @param count    count
     * @param listener listener
     */
    public void listMembers(final String conversationId, final int offset, final int count, final Callback<List<Member>> listener) {

        // Both the id and the count are checked before the timer below starts, so a rejected call
        // leaves no duration open.
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "PARAMETER_ERR conversation id is empty");
            return;
        }
        if (count <= 0) {
            listener.onException("101002", "PARAMETER_ERR count must > 0");
            return;
        }

        // The duration starts before the request. It is ended only at the end of onSuccess, so a
        // failed request never ends it.
        StatisticsTools.startDuration("ListMember", "totalTime");
        // convertDo is never relied on here: onSuccess is overridden to handle the raw models
        // itself and return the result through UserConverter.
        final RPCRequestHandler<List<MemberRoleModel>, List<Member>> handler = new RPCRequestHandler<List<MemberRoleModel>, List<Member>>(listener) {

            @Override
            public List<Member> convertDo(List<MemberRoleModel> rpcDo) {
                return null;
            }

            @Override
            public void onSuccess(List<MemberRoleModel> rpcDo) {
                StatisticsTools.commitRateSuccess(getUrl());
                List<MemberRole> list = new ArrayList<MemberRole>();
                // A null or empty result skips both conversion and the cache update, but the empty
                // list is still passed on below, so the listener still gets an answer.
                if (rpcDo != null && !rpcDo.isEmpty()) {
                    for (MemberRoleModel model : rpcDo) {
                        MemberRole member = UserConverter.fromMemberRoleModel(model);
                        // Models the converter cannot map come back as null and are dropped, so
                        // the list can be shorter than the server's answer.
                        if (member != null) {
                            list.add(member);
                        }
                    }
                    // The cache is replaced only when the first page was asked for with a count of
                    // 3000 or more, which is taken as the whole member list. For example, offset 0
                    // with count 3000 updates the cache, while offset 0 with count 100 or offset
                    // 50 with count 3000 does not.
                    if (offset == 0 && count >= 3000) {// list all
                        IMModule.getInstance().getConversationCache().updateMembers(conversationId, list);
                    }
                }
                // The listener is handed straight to UserConverter, so the final List<Member>
                // reaches it from there and not from convertDo.
                UserConverter.convertMembers(list, true, listener);
                // Ended after convertMembers returns, so the measured time includes the conversion
                // call.
                StatisticsTools.endDuration("ListMember", "totalTime");
            }

            @Override
            public void onException(final String code, final String reason) {
                super.onException(code, reason);
                // Only the rate failure is recorded; the ListMember duration started above is left
                // without an end on this path.
                StatisticsTools.commitRateFailure(getUrl(), code, "");
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] listMember");
        ServiceFactory.get(IDLConversationService.class).listMembers(conversationId, offset, count, handler);
    }

    /**
     * addMembers
     *
     * @param conversationId conversationid
     * @param openIds        openids
     * @param listener       listener
     */
    public void addMembers(final String conversationId, final List<Long> openIds, final SendMessageModel sendMessageModel, final Callback<List<Long>> listener) {
        // Empty ids and empty open id lists both answer with 101002 before anything is sent.
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }
        if (openIds == null || openIds.size() == 0) {
            listener.onException("101002", "101002 openid is empty");
            return;
        }
        // Mutates the caller's message model so the attached message targets this conversation,
        // replacing any id it already held.
        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }
        final RPCRequestHandler<List<Long>, List<Long>> handler = new RPCRequestHandler<List<Long>, List<Long>>(listener) {

            @Override
            public List<Long> convertDo(List<Long> rpcDo) {
                StatisticsTools.commitRateSuccess(getUrl());
                // The service's list of ids is passed through unchanged.
                return rpcDo;
            }

            @Override
            public void onException(final String code, final String reason) {
                super.onException(code, reason);
                StatisticsTools.commitRateFailure(getUrl(), code, "");
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] addMember");
        ServiceFactory.get(IDLConversationService.class).addMembers(conversationId, openIds, sendMessageModel, handler);
    }

    /**
     * remove members
     *
     * @param conversationId conversationid
     * @param openIds        openids
     * @param isCleanUp isCleanUp
     * @param listener       listenr
     */
    public void removeMembers(final String conversationId,
                              final List<Long> openIds,
                              final Boolean isCleanUp,
                              final SendMessageModel sendMessageModel,
                              final Callback<List<Long>> listener) {
        // The checks match addMembers. isCleanUp is a boxed Boolean and is not checked, so null
        // reaches the service.
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }
        if (openIds == null || openIds.size() == 0) {
            listener.onException("101002", "101002 openid is empty");
            return;
        }

        // Stamps the conversation id onto the caller's message model before the request, as
        // addMembers does.
        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }
        final RPCRequestHandler<List<Long>, List<Long>> handler = new RPCRequestHandler<List<Long>, List<Long>>(listener) {

            @Override
            public List<Long> convertDo(List<Long> rpcDo) {
                StatisticsTools.commitRateSuccess(getUrl());
                // The ids returned by the service go to the listener unchanged.
                return rpcDo;
            }

            @Override
            public void onException(final String code, final String reason) {
                super.onException(code, reason);
                StatisticsTools.commitRateFailure(getUrl(), code, "");
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] removeMember");
        ServiceFactory.get(IDLConversationService.class).removeMembers(conversationId, openIds, isCleanUp, sendMessageModel, handler);
    }

    /**
     * updateTitle
     *
     * @param conversationId conversationid
     * @param newTitle       newTitle
     * @param listener       listener
     */
    public void updateTitle(final String conversationId, final String newTitle, final SendMessageModel sendMessageModel, final Callback<Void> listener) {
        // The shared helper reports the same 101002 code and message as the inline checks
        // elsewhere.
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }

        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }
        // Void handlers carry no data: convertDo returns null, and the listener only learns that
        // the call completed.
        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] updateTitle");
        // newTitle is not checked, so an empty or null title goes to the service as given.
        ServiceFactory.get(IDLConversationService.class).updateTitle(conversationId, newTitle, sendMessageModel, handler);
    }

    /**
     * updateIcon
     *
     * @param conversationId conversationid
     * @param newIcon        newIcon
     * @param listener       listener
     */
    public void updateIcon(final String conversationId, final String newIcon, final SendMessageModel sendMessageModel, final Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }

        // Unlike updateTitle, an empty or null icon is rejected here.
        if (TextUtils.isEmpty(newIcon)) {
            listener.onException("101002", "101002 icon is empty");
            return;
        }

        // Ties the optional message model to this conversation before sending.
        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }
        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] updateIcon");
        ServiceFactory.get(IDLConversationService.class).updateIcon(conversationId, newIcon, sendMessageModel, handler);
    }


    /**
     * updateTag
     *
     * @param conversationId conversationid
     * @param tag            tag
     * @param listener       listener
     */
    public void updateTag(final String conversationId, final long tag, final Callback<Void> listener) {
        // Only the id is checked; tag is a primitive and is sent as given.
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }

        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] updateConvTag");
        // No statistics are recorded for this request, only the trace above.
        ServiceFactory.get(IDLConversationService.class).updateTag(conversationId, tag, handler);
    }

    /**
     * updateExtension
     *
     * @param conversationId conversationid
     * @param extension      extension
     * @param listener       listener
     */
    public void updateExtension(final String conversationId, final Map<String, String> extension, final Callback<Void> listener) {
        // The extension map is not checked, so null or empty maps go to the service as given.
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }

        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] updateConvExt");
        // Sends the whole map to updateExtension; updateExtByKeys below takes the same arguments
        // but calls a separate service method.
        ServiceFactory.get(IDLConversationService.class).updateExtension(conversationId, extension, handler);
    }

    /**
     * updateExtByKeys
     */
    public void updateExtByKeys(final String conversationId, final Map<String, String> extension, final Callback<Void> listener) {
        // Same id check as updateExtension; the map again goes through without a check.
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }

        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] updateExtByKeys");
        // Sent to the service's updateExtByKeys method.
        ServiceFactory.get(IDLConversationService.class).updateExtByKeys(conversationId, extension, handler);
    }

    /**
     * updateMemberExtension
     */
    public void updateMemberExtension(final String conversationId, final Map<String, String> extension, final Callback<Void> listener) {
        // Only the id is checked before the member update is built.
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }

        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        // A one-element list holding only the current uid, so the update is sent for the calling
        // user's own membership and for no one else.
        List<Long> openIds = new ArrayList<Long>(1);
        openIds.add(IMContext.getInstance().getUid());
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] updateConvPriExt");
        ServiceFactory.get(IDLConversationService.class).updateMemberExtension(conversationId, openIds, extension, handler);
    }

    /**
     * quit
     *
     * @param conversationId conversationid
     * @param isCleanUp isCleanUp
     * @param listener       listener
     */
    public void quit(final String conversationId, final Boolean isCleanUp, final SendMessageModel sendMessageModel, final Callback<Void> listener) {

        // The check is written inline, but it gives the same result as conversationIdNotFound.
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }

        // Stamps the id onto the optional message model, as the other membership changes do.
        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }
        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] quitConv");
        // isCleanUp is passed as given, null included.
        ServiceFactory.get(IDLConversationService.class).quit(conversationId, isCleanUp, sendMessageModel, handler);
    }

    /**
     * updateNotificationOff
     *
     * @param conversationId conversationid
     * @param notificationOff notificationOff
     * @param listener       listener
     */
    public void updateNotificationOff(final String conversationId, final int notificationOff, final Callback<Void> listener) {

        // Only the id is checked; notificationOff is an int and goes to the service unchanged.
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }

        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] notifyOff");
        ServiceFactory.get(IDLConversationService.class).updateNotificationOff(conversationId, notificationOff, handler);
    }

    /**
     * hides
     *
     * @param conversationIds conversationid
     * @param listener        listener
     */
    public void hides(final List<String> conversationIds, final Callback<Void> listener) {
        // A null or empty id list is rejected; the reason string here is just the code itself.
        if (conversationIds == null || conversationIds.isEmpty()) {
            listener.onException("101002", "101002");
            return;
        }

        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] hides");
        // All ids go in one request; single entries in the list are not checked.
        ServiceFactory.get(IDLConversationService.class).hides(conversationIds, handler);
    }

    /**
     * setTop
     *
     * @param conversationId conversationid
     * @param isTop          isTop
     * @param listener       listener
     */
    public void setTop(final String conversationId, final boolean isTop, final Callback<Long> listener) {
        // Rejects a missing id with the bare 101002 code as the reason.
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002");
            return;
        }

        // The Long returned by the service is handed to the listener unchanged.
        final RPCRequestHandler<Long, Long> handler = new RPCRequestHandler<Long, Long>(listener) {

            @Override
            public Long convertDo(Long rpcDo) {
                return rpcDo;
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] setTop");
        ServiceFactory.get(IDLConversationService.class).setTop(conversationId, isTop, handler);
    }

    /**
     * updateStatus
     *
     * @param conversationIds conversationids
     * @param status          status
     * @param listener        listener
     */
    public void updateStatus(final List<String> conversationIds, final int status, final Callback<Void> listener) {
        // A null or empty list is rejected; the ids themselves and status go through unchecked.
        if (conversationIds == null || conversationIds.isEmpty()) {
            listener.onException("101002", "101002");
            return;
        }

        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] updateStatus");
        ServiceFactory.get(IDLConversationService.class).updateStatus(conversationIds, status, handler);
    }

    /**
     * getByIds
     *
     * @param conversationIds conversationids
     * @param listener        listener
     */
    public void getByIds(final List<String> conversationIds, final Callback<List<ConversationImpl>> listener) {
        if (conversationIds == null || conversationIds.isEmpty()) {
            listener.onException("101002", "101002");
            return;
        }

        final RPCRequestHandler<List<ConversationModel>, List<ConversationImpl>> handler = new RPCRequestHandler<List<ConversationModel>, List<ConversationImpl>>(listener) {

            @Override
            public List<ConversationImpl> convertDo(List<ConversationModel> rpcDo) {
                // The list stays null when the service returns null, so the listener then receives
                // null and not an empty list.
                List<ConversationImpl> list = null;
                if (rpcDo != null) {
                    // Sized to the model count, since each model yields exactly one conversation.
                    list = new ArrayList<ConversationImpl>(rpcDo.size());
                    for (ConversationModel model : rpcDo) {
                        list.add(ConversationImpl.fromConversationModel(model, IMContext.getInstance().getUid()));
                    }
                }
                return list;
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] getConvs");
        ServiceFactory.get(IDLConversationService.class).getByIds(conversationIds, handler);
    }

    /**
     * getCode
     *
     * @param conversationId conversationid
     * @param listener       listener
     */
    public void getCode(final String conversationId, final Callback<CodeInfo> listener) {
        // An empty id is rejected with the bare 101002 code.
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002");
            return;
        }

        final RPCRequestHandler<CodeModel, CodeInfo> handler = new RPCRequestHandler<CodeModel, CodeInfo>(listener) {

            @Override
            public CodeInfo convertDo(CodeModel rpcDo) {
                // A null model gives a null CodeInfo; otherwise only code and expires are copied
                // into a new CodeInfoImpl.
                CodeInfoImpl impl = null;
                if (rpcDo != null) {
                    impl = new CodeInfoImpl();
                    impl.mCode = rpcDo.code;
                    impl.mExpires = rpcDo.expires;
                }
                return impl;
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] getCode");
        ServiceFactory.get(IDLConversationService.class).getCode(conversationId, handler);
    }

    /**
     * verifyCode
     *
     * @param codeString codeString
     * @param listener   listener
     */
    public void verifyCode(final String codeString, final Callback<ConversationCard> listener) {
        // An empty code string is rejected before the service is asked.
        if (TextUtils.isEmpty(codeString)) {
            listener.onException("101002", "101002");
            return;
        }

        final RPCRequestHandler<ConversationCardModel, ConversationCard> handler = new RPCRequestHandler<ConversationCardModel, ConversationCard>(listener) {

            @Override
            public ConversationCard convertDo(ConversationCardModel rpcDo) {
                // The card conversion also takes the current uid, as conversation conversion does.
                return ConversationCardImpl.fromConversationCardModel(rpcDo, IMContext.getInstance().getUid());
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] verifyCode");
        ServiceFactory.get(IDLConversationService.class).verifyCode(codeString, handler);
    }

    /**
     * hideAndClear
     */
    public void hideAndClear(final String conversationId, final Callback<Void> listener) {
        // Rejected through the shared helper, with the same message as the other id checks.
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }
        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] hideAndClearConvs");
        // A single conversation id is sent, unlike hides, which takes a list.
        ServiceFactory.get(IDLConversationService.class).hideAndClear(conversationId, handler);
    }

    /**
     * updateNotificationSound
     */
    public void updateNotificationSound(final String conversationId, final String sound, final Callback<Void> listener) {
        // sound is not checked and is sent as given.
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }
        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        TraceUtil.traceWithMid(handler.getMid(), "[TAG] ConvRpc", "[RPC] notifySound");
        ServiceFactory.get(IDLConversationService.class).updateNotificationSound(conversationId, sound, handler);
    }

    /**
     * updateOwner
     */
    public void updateOwner(final String conversationId, final SendMessageModel sendMessageModel, long openId, final Callback<Void> listener) {
        // This path is not traced, unlike most requests above.
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }
        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        // The message model is stamped after the handler is built but before the request, which is
        // the only order that matters here.
        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }
        // openId is a primitive long and is sent without a check.
        ServiceFactory.get(IDLConversationService.class).updateOwner(conversationId, openId, sendMessageModel, handler);
    }

    /**
     * sendTypingEvent
     */
    public void sendTypingEvent(final String conversationId, final Conversation.TypingCommand command, Conversation.TypingType type, final Callback<Void> listener) {
        // Only the conversation id is checked; command and type are used below with no null check.
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }
        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        // The typing model is filled from the enums' typeValue() codes, so command and type must
        // be non-null or this line throws.
        TypingModel typingModel = new TypingModel();
        typingModel.command = command.typeValue();
        typingModel.type = type.typeValue();
        typingModel.conversationId = conversationId;
        // A RequestTimeoutFilter of 2000L is added before sending; no other request in this class
        // adds one.
        handler.addBeforeFiler(new RequestTimeoutFilter(2000L));
        // Sent through TypingService and not through the conversation service used everywhere
        // else.
        ServiceFactory.get(TypingService.class).send(typingModel, handler);
    }

    /**
     * quitSilent
     *
     * @param isCleanUp isCleanUp
     */
    public void quitSilent(final String conversationId, final Boolean isCleanUp, final SendMessageModel messageModel, final Callback<Void> listener) {
        // Same id rule as quit, through the shared helper.
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }
        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        // Stamps the id onto the optional message model before sending.
        if (messageModel != null) {
            messageModel.conversationId = conversationId;
        }
        // isCleanUp and messageModel are passed as given, and this request is not traced.
        ServiceFactory.get(IDLConversationService.class).quitSilent(conversationId, isCleanUp, messageModel, handler);
    }

    /**
     * Only the id is checked; no trace or statistics are recorded for this request.
     */
    public void disband(final String conversationId, final Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }
        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        ServiceFactory.get(IDLConversationService.class).disband(conversationId, handler);
    }

    /**
     * authority is an int and reaches the service unchanged.
     */
    public void updateAuthority(final String conversationId, final int authority, final Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }
        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        ServiceFactory.get(IDLConversationService.class).updateAuthority(conversationId, authority, handler);
    }

    /**
     * limit is not range-checked here; zero or negative values go to the service as given.
     */
    public void updateMemberLimit(final String conversationId, final int limit, final Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }
        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        ServiceFactory.get(IDLConversationService.class).updateMemberLimit(conversationId, limit, handler);
    }

    /**
     * superGroup is an int and is forwarded unchanged.
     */
    public void updateSuperGroup(final String conversationId, final int superGroup, final Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }
        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                return null;
            }
        };
        ServiceFactory.get(IDLConversationService.class).updateSuperGroup(conversationId, superGroup, handler);
    }

    /**
     * Only the id is checked before the clear request.
     */
    public void clearConversation(final String conversationId, final Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }
        final RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(listener) {

            @Override
            public Void convertDo(Void rpcDo) {
                // The success is counted when the empty result is converted; the listener then
                // gets null as its Void result.
                StatisticsTools.commitRateSuccess(getUrl());
                return null;
            }

            @Override
            public void onException(final String code, final String reason) {
                super.onException(code, reason);
                // The failure is counted after super has passed the error to the listener.
                StatisticsTools.commitRateFailure(getUrl(), code, "");
            }
        };
        // Calls the service's clear method; no trace is logged for it.
        ServiceFactory.get(IDLConversationService.class).clear(conversationId, handler);
    }

    /**
     * Only the id is checked; the children come back as a list of models.
     */
    public void getChildren(final String conversationId, final Callback<List<ConversationImpl>> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            conversationIdNotFound(listener);
            return;
        }
        final RPCRequestHandler<List<ConversationModel>, List<ConversationImpl>> handler = new RPCRequestHandler<List<ConversationModel>, List<ConversationImpl>>(listener) {

            @Override
            public List<ConversationImpl> convertDo(List<ConversationModel> rpcDo) {
                // Each child model becomes a ConversationImpl built against the current uid.
                List<ConversationImpl> conversations = new ArrayList<ConversationImpl>();
                for (ConversationModel model : rpcDo) {
                    conversations.add(ConversationImpl.fromConversationModel(model, IMContext.getInstance().getUid()));
                }
                return conversations;
            }
        };
        ServiceFactory.get(IDLConversationService.class).getChildren(conversationId, handler);
    }

    /**
     * listOwnGroup
     *
     * @param count    count
     * @param listener listener
     */
    public void listOwnGroup(final int count, final Callback<List<ConversationImpl>> listener) {
        // A count of 0 or below is rejected before the request.
        if (count <= 0) {
            listener.onException("101002", "PARAMETER_ERR count must > 0");
            return;
        }

        final RPCRequestHandler<List<ConversationModel>, List<ConversationImpl>> handler =
                new RPCRequestHandler<List<ConversationModel>, List<ConversationImpl>>(listener) {

                    @Override
                    public List<ConversationImpl> convertDo(List<ConversationModel> rpcDo) {
                        // Conversion matches listNewest, but no statistics are recorded here.
                        List<ConversationImpl> conversations = new ArrayList<ConversationImpl>();
                        for (ConversationModel model : rpcDo) {
                            conversations.add(ConversationImpl.fromConversationModel(model, IMContext.getInstance().getUid()));
                        }
                        return conversations;
                    }
                };
        ServiceFactory.get(IDLConversationService.class).listOwnGroup(count, handler);
    }

    /**
     * The wildcard type lets any method's Callback use this helper, whatever its result type; the
     * code and message are always the same.
     */
    private void conversationIdNotFound(final Callback<?> listener) {
        listener.onException("101002", "101002 conversation id is empty");
    }
}
