/*
 * Shared helpers: parameter and login checks that report failures to a callback and return false,
 * generators for sequence-based ids, and a callback adapter that copies lists.
 */
package com.alibaba.wukong.im.base;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.utils.Base62;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * utils
 * 
 */
public class IMUtils {

    /**
     * Counter shared by all callers of seqId; it cycles through 1 to 10000.
     */
    private static AtomicInteger sequenceId = new AtomicInteger();

    /**
     * When not logged in, it logs the failure, reports code 101004 to the listener and returns
     * false.
     */
    public static boolean isLogin(Callback<?> listener) {
        boolean isLogin = AuthService.getInstance().isLogin();
        if (!isLogin) {
            TraceUtil.logError("[TAG] Check login", "not login");
            CallbackUtils.onException(listener, "101004", "NOT_LOGIN_ERR");
        }
        return isLogin;
    }

    public static boolean isConversationValid(Conversation conversation, Callback<?> listener) {
        // Only ConversationImpl instances with a non-empty id pass; null fails with 101002.
        if (conversation == null || !(conversation instanceof ConversationImpl)
                || TextUtils.isEmpty(conversation.conversationId())) {
            CallbackUtils.onException(listener, "101002", "PARAMETER_ERR conversation is err");
            return false;
        }
        return true;
    }

    public static boolean isIdsValid(Callback<?> listener, List<Long> idList) {
        if (idList == null || idList.isEmpty()) {
            CallbackUtils.onException(listener, "101002", "PARAMETER_ERR openid is empty");
            return false;
        }

        return true;
    }

    public static boolean isMessageValid(Callback<?> listener, Message message) {
        // A null message passes; only a non-null message that is not a MessageImpl fails.
        if (message != null && !(message instanceof MessageImpl)) {
            CallbackUtils.onException(listener, "101002",
                    "PARAMETER_ERR message must build from Conversation");
            return false;
        }
        return true;
    }

    public static String uuid() {
        return Base62.encode(seqId());
    }

    public static String uuid(long sequenceId) {
        return Base62.encode(sequenceId);
    }

    /**
     * synchronized keeps the reset and the increment together. A counter at 9999 yields 10000; the
     * next call resets it to 0 and yields 1. The result is n times 10^13 plus current millis, so
     * n=1 gives 10000000000000 plus now, and the largest, 10^17 plus millis, fits in a long.
     */
    public synchronized static long seqId() {
        sequenceId.compareAndSet(10000, 0);
        return sequenceId.incrementAndGet() * 10000000000000L + System.currentTimeMillis();
    }

    public static boolean isMessageOffline(long mid) {
        // Zero or negative message ids count as offline.
        return mid <= 0;
    }

    /**
     * Adapts a Callback of List<T> so it can receive lists of any subtype, by copying into a
     * single list reused across every call.
     */
    public static class ListCallback<T> implements Callback<List<? extends T>> {

        private Callback<List<T>> mCallback;
        private List<T> mList;

        public ListCallback(Callback<List<T>> callback) {
            mCallback = callback;
        }

        @Override
        public void onProgress(List<? extends T> data, int progress) {
            if (mCallback != null) {
                if (mList == null) {
                    mList = new ArrayList<T>();
                }
                // The same list instance is cleared and refilled each time, so a receiver that
                // keeps it sees its contents replaced on the next progress or success. Null data
                // delivers an empty list.
                mList.clear();
                if (data != null) {
                    mList.addAll(data);
                }
                mCallback.onProgress(mList, progress);
            }
        }

        @Override
        public void onSuccess(List<? extends T> data) {
            if (mCallback != null) {
                if (mList == null) {
                    mList = new ArrayList<T>();
                }
                mList.clear();
                if (data != null) {
                    mList.addAll(data);
                }
                mCallback.onSuccess(mList);
            }
        }

        @Override
        public void onException(String code, String reason) {
            if (mCallback != null) {
                mCallback.onException(code, reason);
            }
        }
    }
}
