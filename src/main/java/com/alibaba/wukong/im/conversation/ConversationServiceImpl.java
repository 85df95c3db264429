/*
 * Public conversation API: each call checks its arguments and login on the caller's thread, then
 * runs an IMTask on the IM executor that calls the conversation RPC and reconciles the answer with
 * ConversationCache. Creation, listing and member changes run inside a trace that is ended as soon
 * as the task is started. Listing uses a stored conf value to choose between the server and the
 * cache. Single lookups try the cache first and fall back to a recursive fetch that also loads any
 * uncached parent chain. Listener calls go straight to ConversationEventPoster's static registry,
 * and the service itself is a holder-based singleton.
 */
package com.alibaba.wukong.im.conversation;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.ConversationListener;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.Member;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMTask;
import com.alibaba.wukong.im.base.IMUtils;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.message.MessageConverter;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Conversation service: creates and lists conversations, fetches unknown ones (with their parent)
 * into the cache, changes group members and hands the listeners to ConversationEventPoster.
 * A single conversation's id is the two member ids joined by ':', smaller first.
 */
public class ConversationServiceImpl implements ConversationService {

    private static final String TAG = "[TAG] ConvServ";

    /**
     * Private, so the only instance is the one InstanceHandler builds.
     */
    private ConversationServiceImpl() {
    }

    /**
     * The JVM initialises InstanceHandler on the first call here, so the single instance is built
     * lazily and exactly once.
     */
    public static ConversationServiceImpl getInstance() {
        return InstanceHandler.sInstance;
    }

    /**
     * The peer of a single conversation "a:b"; 0 when the id has another form.
     */
    public static long getPeerOpenId(String cid, long uid) {
        // A null or empty id gives 0 before any split.
        if (TextUtils.isEmpty(cid)) {
            return 0;
        }
        String[] ids = cid.split(":");
        // String.split drops trailing empty parts, so "5:" has one part and gives 0, as does a
        // three-part id such as "1:2:3".
        if (ids.length != 2) {
            return 0;
        }
        long first = Utils.toLong(ids[0]);
        long second = Utils.toLong(ids[1]);
        // The part that is not uid is returned: "3:7" gives 7 with uid 3 and 3 with uid 7. When
        // neither part matches, as with "3:7" and uid 5, the first part, 3, comes back.
        return first == uid ? second : first;
    }

    /**
     * The members of a single conversation follow from its id; null for any other conversation,
     * whose members are kept by the cache or asked from the server.
     */
    public static List<MemberRole> toMemberRole(String cid) {
        // Follows the same two-part rule as getPeerOpenId, so "5:" and "1:2:3" both give null.
        if (TextUtils.isEmpty(cid) || cid.split(":").length != 2) {
            return null;
        }
        // Every member gets role ORDINARY and mTag keeps its default 0; "3:7" yields members 3 and
        // 7, in that order.
        List<MemberRole> members = new ArrayList<MemberRole>(2);
        for (String id : cid.split(":")) {
            MemberRole member = new MemberRole();
            member.mOpenId = Utils.toLong(id);
            member.mRole = Member.RoleType.ORDINARY.typeValue();
            members.add(member);
        }
        return members;
    }

    @Override
    public void createConversation(final Callback<Conversation> callback, final String title, final String icon,
                                   final Message message, final int type, final Long... openIds) {
        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace(TAG);
            trace.info("[API] createConv type=" + type);
            // Empty ids are rejected with code 101002 before the login check, so the caller sees a
            // parameter error even when logged out.
            if (openIds == null || openIds.length == 0) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR openIds is empty");
                return;
            }
            if (!IMUtils.isLogin(callback)) {
                return;
            }

            final CreateConversationModel model = new CreateConversationModel();
            // Arrays.asList is a fixed-size view over the varargs array; copying it into an
            // ArrayList gives the model its own list.
            model.openIds = new ArrayList<Long>(Arrays.asList(openIds));
            model.title = title;
            model.icon = icon;
            model.type = type;
            // The task body runs on the IM executor; onAfterRpc gets the RPC outcome and may swap
            // the result before it reaches the callback.
            new IMTask<Void, ConversationImpl>(callback, true, IMContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<ConversationImpl> rpcHandler) {
                    // A supplied message is marked as system-created before it becomes the model;
                    // a null message skips this step and is still passed to buildMessageModel.
                    if (message != null) {
                        MessageConverter.setCreatorType((MessageImpl) message, Message.CreatorType.SYSTEM);
                    }
                    IMModule.getInstance().getConversationRpc().create(model,
                            MessageConverter.buildMessageModel((MessageImpl) message, IMContext.getInstance().getNick()),
                            rpcHandler);
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        ConversationImpl co = rpcResult.mRpcResult;
                        // The local uid goes into mOwnerId, which getPeerOpenId then treats as
                        // this user's side of the id.
                        co.mOwnerId = IMContext.getInstance().getUid();
                        // A single conversation reads title and icon as the peer, as one from the
                        // server does.
                        if (co.mConversationType == 1) {
                            // For cid "3:7" created by uid 3, the title and icon both become "7".
                            co.mTitle = String.valueOf(getPeerOpenId(co.mCid, co.mOwnerId));
                            co.mIcon = co.mTitle;
                        }
                        ConversationCache cache = IMModule.getInstance().getConversationCache();
                        // An existing single conversation keeps its local state.
                        cache.merge(co);
                        // Reading back after the merge hands the caller the cached instance with
                        // its kept local state; the RPC object is used only when the cache returns
                        // none.
                        ConversationImpl stored = cache.queryByCid(co.mCid);
                        rpcResult.mRpcResult = stored != null ? stored : co;
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            // Ended in finally right after start(), so the trace covers only the checks and the
            // task launch, early returns included.
            TraceUtil.endTrace(trace);
        }
    }

    @Override
    public void listConversations(final Callback<List<Conversation>> callback, final int count) {
        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace(TAG);
            trace.info("[API] listConvs count=" + count);
            // A zero or negative count is refused with 101002.
            if (count <= 0) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR count must > 0");
                return;
            }
            if (!IMUtils.isLogin(callback)) {
                return;
            }

            // ListCallback wraps the public List<Conversation> callback so the task can produce a
            // List<ConversationImpl>.
            new IMTask<Void, List<ConversationImpl>>(new IMUtils.ListCallback<>(callback), true,
                    IMContext.getInstance().getExecutor()) {
                // Set in onExecuteRpc and read in onAfterRpc, so the merge is skipped when the
                // server was not asked.
                private boolean mLocal;

                @Override
                public void onExecuteRpc(Void param, Callback<List<ConversationImpl>> rpcHandler) {
                    // The server is asked until a page at least this long has been loaded once.
                    mLocal = count <= IMModule.getInstance().getConversationCache().getConf("conversation_loaded");
                    if (mLocal) {
                        // A null success still runs onAfterRpc, which then reads only the cache.
                        rpcHandler.onSuccess(null);
                    } else {
                        IMModule.getInstance().getConversationRpc().listNewest(count, rpcHandler);
                    }
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    ConversationCache cache = IMModule.getInstance().getConversationCache();
                    if (rpcResult.mIsSuccess && !mLocal && rpcResult.mRpcResult != null) {
                        // The server page is merged into the cache; the returned list is ignored
                        // because the answer is read back below.
                        cache.bulkMergeAndGet(rpcResult.mRpcResult, 3, count);
                    }
                    // Offline, the stored list is given.
                    rpcResult.mIsSuccess = true;
                    // Both paths end here, so the caller always gets the cache's first count
                    // conversations; toImpl turns a null list into an empty one.
                    rpcResult.mRpcResult = toImpl(cache.queryConversations(count));
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    @Override
    public void getConversation(final Callback<Conversation> callback, final String conversationId) {
        // Checked on the caller's thread; this lookup starts no trace.
        if (TextUtils.isEmpty(conversationId)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR conversationId is empty");
            return;
        }
        if (!IMUtils.isLogin(callback)) {
            return;
        }

        new IMTask<Void, ConversationImpl>(callback, false, IMContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<ConversationImpl> rpcHandler) {
                // A cache hit answers without the network; only a miss falls through to the server
                // fetch.
                ConversationImpl co = IMModule.getInstance().getConversationCache().queryByCid(conversationId);
                if (co != null) {
                    rpcHandler.onSuccess(co);
                } else {
                    getConversationAndParent(conversationId, rpcHandler);
                }
            }
        }.start();
    }

    /**
     * Fetches a conversation from the server, and its parent when that is not cached, merges them
     * into the cache and gives the cached instance, parent attached.
     */
    public void getConversationAndParent(final String conversationId, final Callback<ConversationImpl> callback) {
        // The RPC reply may arrive on another thread, so its handling is moved onto the IM
        // executor, where the tasks use the cache.
        IMModule.getInstance().getConversationRpc().getById(conversationId, new Callback<ConversationImpl>() {
            @Override
            public void onSuccess(final ConversationImpl conversation) {
                IMContext.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        final ConversationCache cache = IMModule.getInstance().getConversationCache();
                        // A null reply is reported as a not-found parameter error.
                        if (conversation == null) {
                            callback.onException("101002", "PARAMETER_ERR conversation not found");
                            return;
                        }
                        // Each conversation is merged before its parent is looked at, so once it
                        // reads back from the cache, a parent chain that loops back stops at it.
                        cache.merge(conversation);
                        String parentId = conversation.getParentId();
                        // The answer is the cached instance, not the RPC object, so the local
                        // state kept by merge survives.
                        if (TextUtils.isEmpty(parentId) || cache.queryByCid(parentId) != null) {
                            callback.onSuccess(cache.queryByCid(conversationId));
                            return;
                        }
                        // Recurses up the chain. For C, whose parent P has a cached parent G, C is
                        // fetched and merged, then P is, and the answer for P triggers the answer
                        // for C.
                        getConversationAndParent(parentId, new Callback<ConversationImpl>() {
                            @Override
                            public void onSuccess(ConversationImpl parent) {
                                // The parent argument is unused; the child is read again now that
                                // its parent is cached.
                                callback.onSuccess(cache.queryByCid(conversationId));
                            }

                            @Override
                            public void onException(String code, String reason) {
                                // A parent failure fails the child's call, even though the child
                                // stays merged in the cache.
                                callback.onException(code, reason);
                            }

                            @Override
                            public void onProgress(ConversationImpl data, int progress) {
                            }
                        });
                    }
                });
            }

            @Override
            public void onException(String code, String reason) {
                // RPC errors go to the callback unchanged and without the executor hop.
                callback.onException(code, reason);
            }

            @Override
            public void onProgress(ConversationImpl data, int progress) {
            }
        });
    }

    @Override
    public void addMembers(Callback<List<Long>> callback, String conversationId, Message message, Long... openIds) {
        // Shares changeMembers, which differs between add and remove only in the RPC it calls and
        // the sign of the count change.
        changeMembers(callback, conversationId, message, true, openIds);
    }

    @Override
    public void removeMembers(Callback<List<Long>> callback, String conversationId, Message message, Long... openIds) {
        changeMembers(callback, conversationId, message, false, openIds);
    }

    private void changeMembers(final Callback<List<Long>> callback, final String conversationId, final Message message,
                               final boolean add, final Long... openIds) {
        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace(TAG);
            trace.info("[API] " + (add ? "addMembers" : "removeMembers") + " cid=" + conversationId);
            // Same early checks as createConversation.
            if (openIds == null || openIds.length == 0) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR openIds is empty");
                return;
            }
            if (!IMUtils.isLogin(callback)) {
                return;
            }

            new IMTask<Void, List<Long>>(callback, true, IMContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<List<Long>> rpcHandler) {
                    if (message != null) {
                        MessageConverter.setCreatorType((MessageImpl) message, Message.CreatorType.SYSTEM);
                    }
                    // Copied on each run because Arrays.asList is a fixed-size view of the varargs
                    // array.
                    List<Long> ids = new ArrayList<Long>(Arrays.asList(openIds));
                    if (add) {
                        IMModule.getInstance().getConversationRpc().addMembers(conversationId, ids,
                                MessageConverter.buildMessageModel((MessageImpl) message, IMContext.getInstance().getNick()),
                                rpcHandler);
                    } else {
                        IMModule.getInstance().getConversationRpc().removeMembers(conversationId, ids, false,
                                MessageConverter.buildMessageModel((MessageImpl) message, IMContext.getInstance().getNick()),
                                rpcHandler);
                    }
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    ConversationCache cache = IMModule.getInstance().getConversationCache();
                    // Read back on every outcome, but the count changes only after a success on a
                    // cached conversation.
                    ConversationImpl co = cache.queryByCid(conversationId);
                    if (rpcResult.mIsSuccess && co != null && rpcResult.mRpcResult != null) {
                        // The delta is the size of the list the server returns, not of the ids
                        // asked for. With 5 members, a returned [8, 9] after an add gives 7, and a
                        // returned [8] after a remove gives 4.
                        int delta = rpcResult.mRpcResult.size();
                        // The new count also drops the stored member list, which is asked again.
                        cache.updateMemberCount(conversationId, co.totalMembers() + (add ? delta : -delta));
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    @Override
    public void getTotalUnreadCount(Callback<Integer> callback, final boolean containNotificationOff) {
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        // Answered from the cache alone; the task only moves the count onto the executor.
        new IMTask<Void, Integer>(callback, false, IMContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<Integer> rpcHandler) {
                rpcHandler.onSuccess(IMModule.getInstance().getConversationCache().getTotalUnreadCount(containNotificationOff));
            }
        }.start();
    }

    @Override
    public void resetAllUnreadCount() {
        // There is no callback, so a logged-out call just returns.
        if (!IMUtils.isLogin(null)) {
            return;
        }
        // The reset runs later on the executor, and nothing reports when it ends.
        IMContext.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                IMModule.getInstance().getConversationCache().resetAllUnreadCount();
            }
        });
    }

    @Override
    public void addConversationListener(ConversationListener listener) {
        // Listeners live in ConversationEventPoster's static registry, not in this service.
        ConversationEventPoster.registerConversationListener(listener);
    }

    @Override
    public void removeConversationListener(ConversationListener listener) {
        ConversationEventPoster.unregisterConversationListener(listener);
    }

    @Override
    public void addConversationChangeListener(ConversationChangeListener listener) {
        ConversationEventPoster.registerConversationChangeListener(listener);
    }

    @Override
    public void removeConversationChangeListener(ConversationChangeListener listener) {
        ConversationEventPoster.unregisterConversationChangeListener(listener);
    }

    /**
     * Every element must be a ConversationImpl or the cast throws; null input yields an empty
     * list.
     */
    private static List<ConversationImpl> toImpl(List<Conversation> conversations) {
        List<ConversationImpl> list = new ArrayList<ConversationImpl>();
        if (conversations != null) {
            for (Conversation conversation : conversations) {
                list.add((ConversationImpl) conversation);
            }
        }
        return list;
    }

    /**
     * Holder class whose static field is created when getInstance first touches the class.
     */
    static class InstanceHandler {
        public static ConversationServiceImpl sInstance = new ConversationServiceImpl();

        private InstanceHandler() {
        }
    }
}
