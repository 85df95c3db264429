/*
 * Exposes the message service as one shared instance that registers listeners, sets the message
 * proxy and removes messages. Both removal calls check the conversation id and the id list, then
 * check login, and then run an IMTask on the IMContext executor. removeMessages deletes the online
 * messages on the server through MessageRpc before clearing the cache, while removeLocalMessages
 * only clears the cache. Each removal call opens a trace and closes it in a finally block, so
 * early returns still end it.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageProxy;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMTask;
import com.alibaba.wukong.im.base.IMUtils;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageServiceImpl implements MessageService {

    private MessageServiceImpl() {
    }

    public static MessageService getInstance() {
        return InstanceHandler.sInstance;
    }

    @Override
    public void addMessageListener(MessageListener listener) {
        // Null listeners are ignored rather than registered or unregistered.
        if (listener != null) {
            MessageEventPoster.registerListener(listener);
        }
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        if (listener != null) {
            MessageEventPoster.unregisterListener(listener);
        }
    }

    @Override
    public void removeMessages(final Callback<Void> callback, final String cid, final Long... messageIds) {
        TraceWrapper wrapper = null;
        try {
            wrapper = TraceUtil.startTrace("[TAG] MsgServ");
            wrapper.info("[API] RmMsgs, cid=" + cid);
            if (TextUtils.isEmpty(cid)) {
                wrapper.error("[API] Param conv null");
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR conversationId is invalid");
                return;
            }
            if (messageIds == null || messageIds.length == 0) {
                wrapper.error("[API] Param msgIds null");
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid messageIds");
                return;
            }

            //check login status
            if (!IMUtils.isLogin(callback)) {
                return;
            }

            // Arrays.asList wraps the varargs array, so allMids keeps every id, null or offline
            // ones included, for the cache step.
            final List<Long> allMids = Arrays.asList(messageIds);
            wrapper.info("[API] MsgIds sz=" + messageIds.length);
            IMTask<Void, Void> task = new IMTask<Void, Void>(callback, true, IMContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> callback) {
                    // Ids that are null, or that IMUtils reports as offline, are left out of the
                    // server call, and if none remain the task reports success without a request.
                    // For example, with ids [5, 7] where 7 is offline, the server gets [5].
                    List<Long> onlineMids = new ArrayList<Long>();
                    for (Long mid : messageIds) {
                        if (mid != null && !IMUtils.isMessageOffline(mid)) {
                            onlineMids.add(mid);
                        }
                    }
                    if (!onlineMids.isEmpty()) {
                        IMModule.getInstance().getMessageRpc().removeMessages(onlineMids, callback);
                    } else {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                }

                @Override
                public RPCResult onAfterRpc(RPCResult rpcResult) {
                    // The cache is cleared only after a successful result, and it drops all ids,
                    // offline ones included. In the example above, both 5 and 7 leave the cache.
                    if (rpcResult.mIsSuccess) {
                        IMModule.getInstance().getMessageCache().removeMessages(cid, allMids);
                    }
                    return rpcResult;
                }
            };
            task.start();
        } finally {
            TraceUtil.endTrace(wrapper);
        }
    }

    @Override
    public void removeLocalMessages(final Callback<Void> callback, final String cid, final Long... messageIds) {
        TraceWrapper wrapper = null;
        try {
            wrapper = TraceUtil.startTrace("[TAG] MsgServ");
            if (TextUtils.isEmpty(cid)) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR conversationId is invalid");
                return;
            }
            if (messageIds == null || messageIds.length == 0) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid messageIds");
                return;
            }

            wrapper.info("[API] RmLocalMsgs start -> cid=" + cid + " size=" + messageIds.length);

            //check login status
            if (!IMUtils.isLogin(callback)) {
                return;
            }

            // No server request is made here. The cache entries are removed and success is
            // reported right away.
            IMTask<Void, Void> task = new IMTask<Void, Void>(callback, false, IMContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> listener) {
                    final List<Long> allMids = Arrays.asList(messageIds);
                    IMModule.getInstance().getMessageCache().removeMessages(cid, allMids);
                    CallbackUtils.onSuccess(callback, null);
                }
            };
            task.start();
        } finally {
            TraceUtil.endTrace(wrapper);
        }
    }

    @Override
    public void setMessageProxy(MessageProxy proxy) {
        // The proxy is kept in a static field of MessageImpl, so one proxy applies to every
        // message instance.
        MessageImpl.mProxy = proxy;
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, which creates the
     * single shared instance.
     */
    static class InstanceHandler {
        public static MessageServiceImpl sInstance = new MessageServiceImpl();

        private InstanceHandler() {
        }
    }
}
