package com.alibaba.wukong.im.conversation;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.analytics.StatisticsTools;
import com.alibaba.wukong.idl.im.models.BaseConversationModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Member;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMTask;
import com.alibaba.wukong.im.base.IMUtils;
import com.alibaba.wukong.im.base.WKException;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.message.MessageConverter;
import com.alibaba.wukong.im.message.MessageImpl;
import com.alibaba.wukong.im.user.UserConverter;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("StringBufferReplaceableByString")
public class ConversationImpl implements Conversation {
  private static final long serialVersionUID = 8046646017044695532L;
  private static final int AUTHORITY_PUBLIC = 0;
  private static final int AUTHORITY_PRIVATE = 1;

  /**
   * <pre>
   * 00-00: normal
   * 00-01: children cached
   * </pre>
   */
  private static final int FLAG_CHILDREN_CACHED = 0x01;

  /**
   * 该会话未读数来自服务端。
   */
  public static final int FLAG_UNREADCOUNT_SERVER = 0x02;

  String mCid;
  /**
   * Not serialized; it must be reattached after deserialization.
   */
  transient ConversationImpl mParentConversation;
  transient private volatile ConversationImpl mSyncConversation;

  Message mLastMessage;

  int mUnreadCount;
  String mDraftText;
  boolean mAtStatus = false;

  int mConversationType;
  String mParentId;
  boolean mIsParent;
  int mAuthority;
  int mFlag;
  String mTitle;
  String mIcon;
  long mTag;
  List<MemberRole> mMembers;
  int mTotalMemberCount;
  String mNotificationSound;
  ConversationStatus mStatus = ConversationStatus.NORMAL;
  boolean mIsNotification = true;
  long mCreateAt;
  long mTop;
  long mLastModify;
  int mMemberLimit;
  int mGroupLevel;
  long mOwnerId;

  Map<String, String> mExtension;
  Map<String, String> mPrivateExtension;
  Map<String, String> mLocalExtras;

  /**
   * Defaults to true, which makes sync() a no-op; not serialized.
   */
  transient private boolean mIsNotSnapshot = true;
  transient private volatile boolean mIsSyncing = false;

  protected ConversationImpl() { }

  //--------------------------------------------------------------------------

  private IMContext getIMContext() {
    return IMContext.getInstance();
  }

  //--------------------------------------------------------------------------

  @Override
  public final String conversationId() {
    return mCid;
  }

  @Override
  public final boolean isValid() {
    return !TextUtils.isEmpty(mCid);
  }

  @Override
  public final synchronized void sync() {
    if (mIsNotSnapshot) {
      return;
    }

    // At most one lookup is made. Once a copy is found or a background load is running, later
    // calls return at once.
    if (mSyncConversation != null || mIsSyncing) {
      return;
    }

    mSyncConversation = IMModule.getInstance().getConversationCache().queryByCidInMemory(mCid);
    if (mSyncConversation != null) {
      return;
    }

    // not in memory, load it from the cache in the background
    mIsSyncing = true;
    getIMContext().getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        mSyncConversation = IMModule.getInstance().getConversationCache().queryByCid(mCid);
        mIsSyncing = false;
      }
    });
  }

  @Override
  public final int type() {
    return mConversationType;
  }

  @Override
  public final ConversationStatus status() {
    return mStatus;
  }

  @Override
  public final String title() {
    // Like the other getters, this prefers the live copy set by sync() and falls back to this
    // instance's fields.
    return mSyncConversation == null ? mTitle : mSyncConversation.mTitle;
  }

  @Override
  public final long createdAt() {
    return mSyncConversation == null ? mCreateAt : mSyncConversation.mCreateAt;
  }

  @Override
  public final void updateTitle(final String title, final Message message, final Callback<Void> callback) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] updateTitle, cid=" + mCid);
      // Type 1 conversations are skipped without invoking the callback. The same check guards
      // icon, owner, quitSilent, disband and authority changes.
      if (mConversationType == 1) {
        return;
      }

      if (!IMUtils.isLogin(callback)) {
        return;
      }

      new IMTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
          MessageConverter.setCreatorType((MessageImpl) message, Message.CreatorType.SYSTEM);
          IMModule.getInstance().getConversationRpc().updateTitle(
              mCid,
              title,
              MessageConverter.buildMessageModel((MessageImpl) message, getIMContext().getNick()),
              rpcHandler);
        }

        // The field changes only after both the server call and the cache update succeed. On any
        // failure the instance keeps the old title.
        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().updateTitle(mCid, title)) {
            mTitle = title;
          }
          return rpcResult;
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  @Override
  public final String icon() {
    return mSyncConversation == null ? mIcon : mSyncConversation.mIcon;
  }

  @Override
  public final void updateIcon(final String iconUrl, final Message message, final Callback<Void> callback) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] updateIcon, cid=" + mCid);
      if (mConversationType == 1) {
        return;
      }

      if (!IMUtils.isLogin(callback)) {
        return;
      }

      new IMTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
          MessageConverter.setCreatorType((MessageImpl) message, Message.CreatorType.SYSTEM);
          IMModule.getInstance().getConversationRpc().updateIcon(
              mCid,
              iconUrl,
              MessageConverter.buildMessageModel((MessageImpl) message, getIMContext().getNick()),
              rpcHandler);
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().updateIcon(mCid, iconUrl)) {
            mIcon = iconUrl;
          }
          return rpcResult;
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  @Override
  public final Message latestMessage() {
    return mSyncConversation == null ? mLastMessage : mSyncConversation.mLastMessage;
  }

  @Override
  public final int unreadMessageCount() {
    return mSyncConversation == null ? mUnreadCount : mSyncConversation.mUnreadCount;
  }

  @Override
  public final String draftMessage() {
    return mSyncConversation == null ? mDraftText : mSyncConversation.mDraftText;
  }

  @Override
  public final String privateExtension(String name) {
    if (mSyncConversation == null) {
      if (mPrivateExtension == null) {
        return null;
      }
      return mPrivateExtension.get(name);
    } else {
      return mSyncConversation.privateExtension(name);
    }
  }

  @Override
  public void updatePrivateExtension(String name, String extension) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] updatePriExt, cid=" + mCid);
      if (!IMUtils.isLogin(null)) {
        return;
      }

      Map<String, String> extension_new;
      // Copy-on-write: the current map is never mutated, and the new map replaces it only after
      // the server and the cache both accept it.
      if (mPrivateExtension != null) {
        extension_new = new HashMap<>(mPrivateExtension);
      } else {
        extension_new = new HashMap<>();
      }
      extension_new.put(name, extension);

      final Map<String, String> newExtension = extension_new;
      new IMTask<Void, Void>(null, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
          IMModule.getInstance().getConversationRpc().updateMemberExtension(mCid, newExtension, rpcHandler);
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().updatePrivateExtension(
                  mCid, newExtension)) {
            mPrivateExtension = newExtension;
          }
          return rpcResult;
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  @Override
  public final Map<String, String> localExtras() {
    return mSyncConversation == null ? mLocalExtras : mSyncConversation.mLocalExtras;
  }

  @Override
  public final void updateLocalExtras(final Map<String, String> extras) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] updateExtras, cid=" + mCid);
      if (!IMUtils.isLogin(null)) {
        return;
      }

      // Local extras never reach the server. The caller's map instance is stored as given once the
      // cache accepts it.
      new IMTask<Void, Void>(null, false, getIMContext().getSingleExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
          if (IMModule.getInstance().getConversationCache().updateLocalExtras(mCid, extras)) {
            mLocalExtras = extras;
          }
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  @Override
  public void updateLocalExtras(final String key, final String value) {
    if(IMUtils.isLogin(null)){
      new IMTask<Void, Void>(null, false, getIMContext().getSingleExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
          // The copy is built inside the task from the mLocalExtras value current at that time,
          // and only the given key is overwritten.
          Map<String,String> extras;
          if (mLocalExtras == null){
            extras = new HashMap<>();
          }else{
            extras = new HashMap<>(mLocalExtras);
          }
          extras.put(key,value);
          if (IMModule.getInstance().getConversationCache().updateLocalExtras(mCid, extras)) {
            mLocalExtras = extras;
          }
        }
      }.start();
    }

  }

  @Override
  public final int totalMembers() {
    return mSyncConversation == null ? mTotalMemberCount : mSyncConversation.mTotalMemberCount;
  }

  @Override
  public void getMembers(Callback<List<Member>> callback) {
    new IMTask<Void, List<Member>>(callback, false, getIMContext().getExecutor()) {
      @Override
      public void onExecuteRpc(Void param, Callback<List<Member>> rpcHandler) {
        // Prefers the member roles from ConversationServiceImpl, then the ones already held. It
        // asks the server only when both are null or empty.
        List<MemberRole> members = ConversationServiceImpl.toMemberRole(mCid);
        if (members == null) {
          members = mMembers;
        }
        mMembers = members;
        if (mMembers == null || mMembers.isEmpty()) {
          IMModule.getInstance().getConversationRpc().listMembers(mCid, 0, 2147483646, rpcHandler);
        } else {
          UserConverter.convertMembers(mMembers, false, rpcHandler);
        }
      }
    }.start();
  }



  @Override
  public final boolean hasUnreadAtMeMessage() {
    return mSyncConversation == null ? mAtStatus : mSyncConversation.mAtStatus;
  }

  @Override
  public final void updateAtMeStatus(final boolean hasAt) {
    // Returns early when the status is unchanged, before any login check.
    if (mAtStatus == hasAt) {
      return;
    }
    if (!IMUtils.isLogin(null)) {
      return;
    }

    getIMContext().getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        if (IMModule.getInstance().getConversationCache().updateAtStatus(mCid, hasAt)) {
          mAtStatus = hasAt;
        }
      }
    });
  }

  @Override
  public final void resetUnreadCount() {
    // Nothing is done when the count is already zero, not even the login check.
    if (mUnreadCount == 0) {
      return;
    }
    if (!IMUtils.isLogin(null)) {
      return;
    }

    getIMContext().getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        if (IMModule.getInstance().getConversationCache().resetUnreadCount(mCid)) {
          mUnreadCount = 0;
        }
      }
    });
  }

  @Override
  public final void addUnreadCount(final int delta) {
    if (delta == 0) {
      return;
    }
    if (!IMUtils.isLogin(null)) {
      return;
    }

    getIMContext().getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        if (IMModule.getInstance().getConversationCache().increaseUnreadCount(mCid, delta)) {
          // After the cache increments, the total is re-read from the cache rather than adding the
          // delta here, so the field matches the stored count.
          ConversationImpl co = IMModule.getInstance().getConversationCache().queryByCid(mCid);
          if (co != null) {
            mUnreadCount = co.mUnreadCount;
          }
        }
      }
    });
  }

  @Override
  public boolean isUnreadCountFromServer() {
    return ((mFlag & FLAG_UNREADCOUNT_SERVER) != 0);
  }

  @Override
  public final void updateDraftMessage(final String draft) {
    if (!IMUtils.isLogin(null)) {
      return;
    }

    getIMContext().getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        if (IMModule.getInstance().getConversationCache().updateDraft(mCid, draft)) {
          mDraftText = draft;
        }
      }
    });
  }

  @Override
  public final long tag() {
    return mSyncConversation == null ? mTag : mSyncConversation.mTag;
  }

  @Override
  public final void updateTag(long tag) {
    updateTag(tag, null);
  }

  @Override
  public void updateTag(final long tag, final Callback<Void> callback) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] updateTag, cid=" + mCid + " tag=" + tag);
      // An unchanged tag reports success at once, before the login check.
      if (mTag == tag) {
        CallbackUtils.onSuccess(callback, null);
        return;
      }

      if (!IMUtils.isLogin(callback)) {
        return;
      }

      new IMTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
          IMModule.getInstance().getConversationRpc().updateTag(mCid, tag, rpcHandler);
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().updateTag(mCid, tag)) {
            mTag = tag;
          }
          return rpcResult;
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  @Override
  public final String extension(String name) {
    String extension = null;

    if (mSyncConversation == null) {
      if (mExtension != null) {
        extension = mExtension.get(name);
      }
    } else {
      if (mSyncConversation.mExtension != null) {
        extension = mSyncConversation.mExtension.get(name);
      }
    }

    return extension;
  }

  @Override
  public final Map<String, String> extension() {
    Map<String, String> ext = mSyncConversation == null ? mExtension : mSyncConversation.mExtension;
    return ext == null ? null : new HashMap<String, String>(ext);
  }

  @Override
  public final void updateExtension(final Map<String, String> extension) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] updateExt, cid=" + mCid);
      // Skips the call when nothing changes. A null argument with a non-null current map is still
      // sent.
      if ((mExtension == null && extension == null)
          || (extension != null && extension.equals(mExtension))) {
        return;
      }
      if (!IMUtils.isLogin(null)) {
        return;
      }

      new IMTask<Void, Void>(null, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
          IMModule.getInstance().getConversationRpc().updateExtension(mCid, extension, rpcHandler);
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().updateExtension(mCid, extension)) {
            mExtension = extension;
          }
          return rpcResult;
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  @Override
  public final void updateExtension(final String name, final String extension) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] updateExt, cid=" + mCid);
      // Only a non-null value equal to the stored one is skipped; a null value is always sent.
      if (mExtension != null && extension != null && extension.equals(mExtension.get(name))) {
        return;
      }
      if (!IMUtils.isLogin(null)) {
        return;
      }

      Map<String, String> extension_new;
      // Same copy-on-write pattern as the private extension: a single key is merged into a fresh
      // map.
      if (mExtension != null) {
        extension_new = new HashMap<>(mExtension);
      } else {
        extension_new = new HashMap<>();
      }
      extension_new.put(name, extension);

      final Map<String, String> newExtension = extension_new;
      new IMTask<Void, Void>(null, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
          IMModule.getInstance().getConversationRpc().updateExtension(mCid, newExtension, rpcHandler);
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().updateExtension(
                  mCid, newExtension)) {
            mExtension = newExtension;
          }
          return rpcResult;
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  @Override
  public void updateExtensionByKeys(final Map<String, String> extension) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] updateExtByKeys, cid=" + mCid);
      if (extension == null) {
        return;
      }
      if (!IMUtils.isLogin(null)) {
        return;
      }
      // Works on a copy and turns null values into "" so every key is sent. For example, {a:null,
      // b:"x"} is sent as {a:"", b:"x"}.
      final Map<String, String> extensionByKeys = new HashMap<>(extension);
      for (Map.Entry<String, String> entry : extensionByKeys.entrySet()) {
        if (entry.getValue() == null) {
          // put on an existing key is not a structural change, so this does not throw
          // ConcurrentModificationException during iteration.
          extensionByKeys.put(entry.getKey(), "");
        }
      }

      new IMTask<Void, Void>(null, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> listener) {
          IMModule.getInstance().getConversationRpc().updateExtByKeys(mCid, extensionByKeys, listener);
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess) {
            // extension() returns a copy, so edits here do not touch the current map until the
            // cache accepts the result.
            Map<String, String> copyExt = ConversationImpl.this.extension();
            if (copyExt == null) {
              copyExt = new HashMap<>();
            }
            for (Map.Entry<String, String> entry : extensionByKeys.entrySet()) {
              String val = entry.getValue();
              // An empty value removes the key locally and a non-empty one sets it. From the
              // example above, a is dropped and b becomes "x".
              if (TextUtils.isEmpty(val)) {
                copyExt.remove(entry.getKey());
              } else {
                copyExt.put(entry.getKey(), val);
              }
            }
            if (IMModule.getInstance().getConversationCache().updateExtension(mCid, copyExt)) {
              mExtension = copyExt;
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
  public final void remove() {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] removeConv, cid=" + mCid);
      if (!IMUtils.isLogin(null)) {
        return;
      }

      new IMTask<Void, Void>(null, false, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
          // The server is told to hide only a NORMAL conversation. The local hide and message
          // clearing then run in the same task, without waiting for the server result.
          if (mStatus == ConversationStatus.NORMAL) {
            List<String> list = new ArrayList<>(1);
            list.add(mCid);
            IMModule.getInstance().getConversationRpc().hides(list, rpcHandler);
          }
          if (IMModule.getInstance().getConversationCache().hideConversations(mCid)) {
            IMModule.getInstance().getMessageCache().clearMessage(mCid);
          }
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  @Override
  public void removeAndClearMessage() {
    if (!IMUtils.isLogin(null)) {
      return;
    }
    new IMTask<Void, Void>(null, true, getIMContext().getExecutor()) {
      @Override
      public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
        // A conversation that is not NORMAL reports success without a server call, so onAfterRpc
        // still hides it and clears its messages locally.
        if (mStatus == ConversationStatus.NORMAL) {
          IMModule.getInstance().getConversationRpc().hideAndClear(mCid, rpcHandler);
        } else {
          rpcHandler.onSuccess(null);
        }
      }

      @Override
      public RPCResult onAfterRpc(RPCResult rpcResult) {
        if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().hideConversations(mCid)) {
          IMModule.getInstance().getMessageCache().clearMessage(mCid);
        }
        return rpcResult;
      }
    }.start();
  }

  @Override
  public final void updateToVisible() {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] updateVisible, cid=" + mCid);
      if (mStatus != ConversationStatus.HIDE) {
        return;
      }
      if (!IMUtils.isLogin(null)) {
        return;
      }

      new IMTask<Void, Void>(null, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
          List<String> cids = new ArrayList<>();
          cids.add(mCid);
          IMModule.getInstance().getConversationRpc().updateStatus(cids, 1, rpcHandler);
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().updateStatus(
                  mCid, ConversationStatus.NORMAL)) {
            mStatus = ConversationStatus.NORMAL;
          }
          return rpcResult;
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  @Override
  public final void quit(final Message message, final Callback<Void> callback) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] quitConv, cid=" + mCid);
      if (!IMUtils.isLogin(callback)) {
        return;
      }

      new IMTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
          MessageConverter.setCreatorType((MessageImpl) message, Message.CreatorType.SYSTEM);
          IMModule.getInstance().getConversationRpc().quit(
              mCid,
              true,
              MessageConverter.buildMessageModel((MessageImpl) message, getIMContext().getNick()),
              rpcHandler);
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          // Besides success, error code 130002 also leads to removing the conversation and its
          // messages locally.
          if (rpcResult.mIsSuccess || "130002".equals(rpcResult.mErrCode)) {
            if (IMModule.getInstance().getConversationCache().remove(mCid)) {
              IMModule.getInstance().getMessageCache().clearMessage(mCid);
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
  public final void listNextMessages(Message cursorMessage, final int count, final Callback<List<Message>> callback) {
    fetchMessages(cursorMessage, true, count, callback);
  }

  @Override
  public final void listPreviousMessages(Message cursorMessage, final int count, Callback<List<Message>> callback) {
    fetchMessages(cursorMessage, false, count, callback);
  }

  @Override
  public final void getMessage(final long messageId, Callback<Message> callback) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] getMsg, " + messageId + " cid=" + mCid);
      // Message id 0 is rejected as a parameter error.
      if (messageId == 0l) {
        CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid messageId");
        trace.error("[API] Param err");
        return;
      }

      if (!IMUtils.isLogin(callback)) {
        return;
      }

      new IMTask<MessageImpl, MessageImpl>(callback, false, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(MessageImpl list, Callback<MessageImpl> listener) {
          MessageImpl message = IMModule.getInstance().getMessageCache().getMessage(mCid, messageId);
          // A cached message answers the caller directly, and the server is not asked.
          if (message != null) {
            CallbackUtils.onSuccess(callback, message);
          } else {
            IMModule.getInstance().getMessageRpc().getMessage(messageId, mCid, listener);
          }
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  /**
   * Lists messages from the local cache and falls back to the server when the local page is short.
   */
  private void fetchMessages(final Message cursorMessage, final boolean isForward, final int count, Callback<List<Message>> callback) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");

      trace.info("[API] getMsgs, cid=" + mCid + " cursor=" + (cursorMessage == null ? null : cursorMessage.messageId()));
      if (count <= 0) {
        CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid count");
        trace.error("[API] Param err cnt=" + count);
        return;
      }

      if (!IMUtils.isLogin(callback)) {
        return;
      }

      final StatisticsTools.TimingStatistics statistics =
          StatisticsTools.getTimingStatistics("ListMsg");
      statistics.start();

      // Holds the local part of a page that the server is asked to complete, so onAfterRpc can put
      // it after the older server messages or return it alone when the server fails.
      final ArrayList<MessageImpl> localList = new ArrayList<>();
      int _count = count;
      // Pages are capped at 100 whatever the caller asks; a request for 250 reads at most 100
      // messages.
      if (count > 100) {
        _count = 100;
      }
      final int newCount = _count;

      // Set only for the newest page, meaning no cursor and reading backwards, when the server has
      // to fill it. In that case the newest message the server returns also becomes the
      // conversation's last message in the cache.
      final AtomicBoolean updateLast = new AtomicBoolean(false); // viewing list
      // Starts at the capped page size and is reduced by what the local cache already supplied, so
      // the "no more" check compares the server reply with what was asked of the server. For
      // example, a page of 20 with 8 local messages asks the server for 12, and a reply of 5 means
      // the end was reached.
      final AtomicInteger requestCount = new AtomicInteger(newCount);

      new IMTask<Void, List<MessageImpl>>(new IMUtils.ListCallback<>(callback), true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<List<MessageImpl>> listener) {
          List<MessageImpl> list = IMModule.getInstance().getMessageCache().getMessages(
                  mCid, (MessageImpl) cursorMessage, newCount, isForward);
          // The cursor is the first message of the conversation, so nothing older exists and the
          // local result is final, even if empty.
          if (MessageImpl.isFirstMessage((MessageImpl) cursorMessage)) {
            Map<String, String> dim = new HashMap<>();
            dim.put("dataSource", "local");
            statistics.end(dim);
            CallbackUtils.onSuccess(callback, list == null ? null : new ArrayList<Message>(list));
          } else if (list == null || list.isEmpty()) {
            if (cursorMessage == null && !isForward) {
              updateLast.set(true);
            }
            IMModule.getInstance().getMessageRpc().listMessages(
                    mCid, (MessageImpl) cursorMessage, isForward, newCount, listener);
          } else {
            int localSize = list.size();
            MessageImpl firstMsg = list.get(0);
            long firstMid = firstMsg == null ? 0 : firstMsg.messageId();
            MessageImpl lastMsg = list.get(localSize - 1);
            long lastMid = lastMsg == null ? 0 : lastMsg.messageId();
            TraceUtil.logInfo("[TAG] Conv", "[API] Get msgs from local, " + "sz=" + localSize + " 1st=" + firstMid + " last=" + lastMid);

            // Forward pages, full local pages and offline requests are answered from the cache
            // alone; only a short backward page goes to the server.
            if (isForward || localSize >= newCount || !WKManager.isConnected()) {
              ArrayList<Message> allLocalList = new ArrayList<>();
              allLocalList.addAll(list);

              Map<String, String> dim = new HashMap<>();
              dim.put("dataSource", "local");
              statistics.end(dim);

              CallbackUtils.onSuccess(callback, allLocalList);
            } else {
              // A short local page that already begins with the first message cannot be completed
              // from the server.
              if(MessageImpl.isFirstMessage(firstMsg)) {
                Map<String, String> dim = new HashMap<>();
                dim.put("dataSource", "local");
                statistics.end(dim);
                CallbackUtils.onSuccess(callback, new ArrayList<Message>(list));
            } else {
                requestCount.addAndGet(-localSize);
                localList.addAll(list);

                // Asks only for the missing remainder, older than the oldest local message. With a
                // page of 20 and 8 local messages this is 12.
                IMModule.getInstance().getMessageRpc().listMessages(
                    mCid, firstMsg, false, newCount - localSize, listener);
              }
            }
          }
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          TraceWrapper trace = null;
          try {
            trace = TraceUtil.startTrace("[TAG] Conv getMsgs after, timeout " + rpcResult.mTimeout);

            // failed
            if (!rpcResult.mIsSuccess) {
              // A failure that is not a timeout still succeeds with whatever local part exists.
              // With no cursor and no local part it falls back to the conversation's stored last
              // message and writes it into the message cache.
              if(!rpcResult.mTimeout) {
                if(!localList.isEmpty()){
                  rpcResult.mIsSuccess = true;
                  rpcResult.mRpcResult = localList;
                } else {
                  if (cursorMessage == null) {
                    ConversationImpl co = IMModule.getInstance().getConversationCache().queryByCid(mCid);
                    Message message = co == null ? null : co.mLastMessage;
                    if (message != null) {
                      rpcResult.mIsSuccess = true;
                      localList.add((MessageImpl) message);
                      rpcResult.mRpcResult = localList;
                      try {
                        IMModule.getInstance().getMessageCache().insert(mCid, (MessageImpl) message, false);
                      } catch (WKException e) {
                        trace.error("[API] fill msg err");
                      }
                    }
                  }
                }
              }
            } else {
              // success
              if (rpcResult.mTimeout) {
                // A timed-out call that still delivered messages is cached, but the result is
                // returned as delivered, without the local part.
                if (rpcResult.mRpcResult != null) {
                  int size = rpcResult.mRpcResult.size();
                  try {
                    IMModule.getInstance().getMessageCache().bulkInsert(mCid, rpcResult.mRpcResult, false);
                    if (updateLast.get() && size > 0) {
                      Collections.sort(rpcResult.mRpcResult);
                      MessageImpl lastMsg = rpcResult.mRpcResult.get(size - 1);
                      IMModule.getInstance().getConversationCache().updateLastMessage(mCid, lastMsg, false, false);
                    }
                  } catch (WKException e) {
                    e.printStackTrace();
                  }
                }
              }else if (!isForward && (rpcResult.mRpcResult == null || rpcResult.mRpcResult.isEmpty())) {
                // Nothing older on the server when reading backwards. The oldest known message, or
                // the cursor when there is no local part, gets flag 1, the same flag
                // checkAndSetFlag sets.
                rpcResult.mRpcResult = localList;
                MessageImpl oldestMsg = localList.isEmpty() ? (MessageImpl) cursorMessage : localList.get(0);
                IMModule.getInstance().getMessageCache().updateFlag(mCid, oldestMsg, 1);
              } else {
                List < MessageImpl > retList = rpcResult.mRpcResult;
                int retSize = retList.size();
                trace.info("[API] Rpc sz=" + retSize);
                List < MessageImpl > addList = null;

                try {
                  addList = IMModule.getInstance().getMessageCache().bulkInsert(mCid, rpcResult.mRpcResult, false);
                } catch (WKException e) {
                  trace.error("[API] bsave msg err");
                }

                // 处理返回值
                if (addList != null) {
                  // Server messages were requested from before the oldest local one, so they go
                  // first and the local part follows.
                  Collections.sort(addList);
                  rpcResult.mRpcResult = addList;

                  // This appends to the list returned by bulkInsert, which is now the result
                  // itself.
                  rpcResult.mRpcResult.addAll(localList);
                } else {
                  // When caching failed, only the local part is returned and the server messages
                  // are dropped from the result.
                  rpcResult.mRpcResult = localList;
                }

                // Fewer messages than were asked of the server means the start of the history was
                // reached.
                if (retSize < requestCount.get()) {
                  // no more
                  checkAndSetFlag(retList);
                }

                // Uses the last element after sorting, and only the messages that bulkInsert
                // returned.
                if (updateLast.get() && addList != null && !addList.isEmpty()) {
                  IMModule.getInstance().getConversationCache().updateLastMessage(
                      mCid, addList.get(addList.size() - 1), false, false);
                }
              }

            }
            Map<String, String> dim = new HashMap<>();
            dim.put("dataSource", "rpc");
            statistics.end(dim);
            return rpcResult;
            } finally {
            TraceUtil.endTrace(trace);
          }
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  /**
   * Sorts the given list in place and marks its first element with flag 1. Returns false and marks
   * nothing for a null or empty list.
   */
  private boolean checkAndSetFlag(List<MessageImpl> list) {
    if (list == null || list.isEmpty()) {
      return false;
    }
    Collections.sort(list);
    MessageImpl firstMsg = list.get(0);
    IMModule.getInstance().getMessageCache().updateFlag(mCid, firstMsg, 1);
    return true;
  }

  @Override
  public final void listNextLocalMessages(Message cursorMessage, final int count, int type, Callback<List<Message>> callback) {
    filterMessages(cursorMessage, true, count, type, false, 0, callback);
  }

  @Override
  public final void listPreviousLocalMessages(Message cursorMessage, final int count, int type, Callback<List<Message>> callback) {
    filterMessages(cursorMessage, false, count, type, false, 0, callback);
  }

  /**
   * Reads the local cache only. count is not capped here, unlike fetchMessages. The overloads
   * without a sender pass senderId 0 and includeCursor false.
   */
  private void filterMessages(final Message cursorObject, final boolean isForward,
                              final int count, final int contentType, final boolean includeCursor,
                              final long senderId, final Callback<List<Message>> callback) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] getMsgs by type, cid=" + mCid + " cursor=" + (cursorObject == null ? null : cursorObject.messageId()) + " type=" + contentType + " sender=" + senderId);
      if (count <= 0) {
        CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid count");
        return;
      }
      if (!IMUtils.isLogin(callback)) {
        return;
      }

      new IMTask<Void, List<MessageImpl>>(new IMUtils.ListCallback<>(callback), false, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<List<MessageImpl>> listener) {
          List<MessageImpl> list = IMModule.getInstance().getMessageCache().getLocalMessages(
                  mCid, (MessageImpl) cursorObject, count, isForward, contentType, includeCursor, senderId);
          if (listener != null) {
            listener.onSuccess(list);
          }
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  @Override
  public final boolean isNotificationEnabled() {
    return mSyncConversation == null ? mIsNotification : mSyncConversation.mIsNotification;
  }

  @Override
  public final void updateNotification(final boolean enable, final Callback<Void> callback) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] updateNotify, cid=" + mCid);
      if (mIsNotification == enable) {
        CallbackUtils.onSuccess(callback, null);
        return;
      }

      if (!IMUtils.isLogin(callback)) {
        return;
      }

      new IMTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
          // The server field is an "off" switch, so enabling notifications sends 0 and disabling
          // sends 1.
          IMModule.getInstance().getConversationRpc().updateNotificationOff(mCid, enable ? 0 : 1, rpcHandler);
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().updateNotification(mCid, enable)) {
            mIsNotification = enable;
          }
          return rpcResult;
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  @Override
  public final long getTop() {
    return mSyncConversation == null ? mTop : mSyncConversation.mTop;
  }

  @Override
  public final void stayOnTop(final boolean toTop, final Callback<Long> callback) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] setTop, cid=" + mCid);
      if (!IMUtils.isLogin(callback)) {
        return;
      }

      new IMTask<Void, Long>(callback, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Long> rpcHandler) {
          IMModule.getInstance().getConversationRpc().setTop(mCid, toTop, rpcHandler);
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess) {
            // The stored top value comes from the server result, not from toTop.
            long top = Utils.longValue(rpcResult.mRpcResult);
            if (IMModule.getInstance().getConversationCache().updateTop(mCid, top)) {
              mTop = top;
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
  public final long getLastModify() {
    return mSyncConversation == null ? mLastModify : mSyncConversation.mLastModify;
  }

  @Override
  public final long getPeerId() {
    return ConversationServiceImpl.getPeerOpenId(mCid, getIMContext().getUid());
  }

  @Override
  public final void listNextLocalMessages(Message cursorMessage, final int count, int type, boolean includeCursor, Callback<List<Message>> callback) {
    filterMessages(cursorMessage, true, count, type, includeCursor, 0, callback);
  }

  @Override
  public final void listPreviousLocalMessages(Message cursorMessage, final int count, int type, boolean includeCursor, Callback<List<Message>> callback) {
    filterMessages(cursorMessage, false, count, type, includeCursor, 0, callback);
  }

  @Override
  public final void listNextLocalMessages(Message cursorMessage, final int count, int type, long senderId, Callback<List<Message>> callback) {
    filterMessages(cursorMessage, true, count, type, false, senderId, callback);
  }

  @Override
  public final void listPreviousLocalMessages(Message cursorMessage, final int count, int type, long senderId, Callback<List<Message>> callback) {
    filterMessages(cursorMessage, false, count, type, false, senderId, callback);
  }

  @Override
  public String notificationSound() {
    return mSyncConversation == null ? mNotificationSound : mSyncConversation.mNotificationSound;
  }

  @Override
  public void updateNotificationSound(final String sound) {
    if (TextUtils.equals(sound, mNotificationSound) || !IMUtils.isLogin(null)) {
      return;
    }

    new IMTask<Void, Void>(null, true, getIMContext().getExecutor()) {
      @Override
      public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
        IMModule.getInstance().getConversationRpc().updateNotificationSound(mCid, sound, rpcHandler);
      }

      @Override
      public RPCResult onAfterRpc(RPCResult rpcResult) {
        if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().updateNotificationSound(mCid, sound)) {
          mNotificationSound = sound;
        }
        return rpcResult;
      }
    }.start();
  }

  @Override
  public int getMemberLimit() {
    return mSyncConversation == null ? mMemberLimit : mSyncConversation.mMemberLimit;
  }

  @Override
  public void updateMemberLimit(final int limit, final Callback<Void> callback) {
    // A limit of zero or less fails before the equality and login checks.
    if (limit <= 0) {
      CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid limit value");
      return;
    }

    if (mMemberLimit == limit) {
      CallbackUtils.onSuccess(callback, null);
      return;
    }

    if (!IMUtils.isLogin(callback)) {
      return;
    }

    new IMTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
      @Override
      public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
        IMModule.getInstance().getConversationRpc().updateMemberLimit(mCid, limit, rpcHandler);
      }

      @Override
      public RPCResult onAfterRpc(RPCResult rpcResult) {
        if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().updateMemberLimit(mCid, limit)) {
          mMemberLimit = limit;
        }
        return rpcResult;
      }
    }.start();
  }

  @Override
  public int getGroupLevel() {
    return mSyncConversation == null ? mGroupLevel : mSyncConversation.mGroupLevel;
  }

  @Override
  public void updateGroupLevel(final int groupLevel, final Callback<Void> callback) {
    // An unchanged level reports success at once, before the login check.
    if (mGroupLevel == groupLevel) {
      CallbackUtils.onSuccess(callback, null);
      return;
    }

    if (!IMUtils.isLogin(callback)) {
      return;
    }

    new IMTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
      @Override
      public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
        IMModule.getInstance().getConversationRpc().updateSuperGroup(mCid, groupLevel, rpcHandler);
      }

      @Override
      public RPCResult onAfterRpc(RPCResult rpcResult) {
        if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().updateGroupLevel(mCid, groupLevel)) {
          mGroupLevel = groupLevel;
        }
        return rpcResult;
      }
    }.start();
  }

  @Override
  public void clear(final Callback<Void> callback) {
    if (!IMUtils.isLogin(callback)) {
      return;
    }

    new IMTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
      @Override
      public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
        // As in removeAndClearMessage, a conversation that is not NORMAL skips the server, and
        // local messages are still cleared.
        if (mStatus == ConversationStatus.NORMAL) {
          IMModule.getInstance().getConversationRpc().clearConversation(mCid, rpcHandler);
        } else {
          rpcHandler.onSuccess(null);
        }
      }

      @Override
      public RPCResult onAfterRpc(RPCResult rpcResult) {
        if (rpcResult.mIsSuccess) {
          IMModule.getInstance().getMessageCache().clearMessage(mCid);
        }
        return rpcResult;
      }
    }.start();
  }

  @Override
  public void updateOwner(final long openId, final Message message, final Callback<Void> callback) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] updateOwner, cid=" + mCid + "openId:" + openId);
      if (mConversationType == 1) {
        return;
      }

      if (!IMUtils.isLogin(callback)) {
        return;
      }
      new IMTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> listener) {
          MessageConverter.setCreatorType((MessageImpl) message, Message.CreatorType.SYSTEM);
          IMModule.getInstance().getConversationRpc().updateOwner(mCid,
                  MessageConverter.buildMessageModel((MessageImpl) message, getIMContext().getNick()), openId,listener);
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().updateOwnerId(
                  new String[]{mCid}, openId)) {
            if(mMembers != null) {
              // at most two roles change: the new owner and the previous owner
              int count = 2;
              for(MemberRole role: mMembers) {
                 if(count <= 0) {
                   break;
                 }
                 if(role.mOpenId == openId) {
                   role.mRole = Member.RoleType.MASTER.typeValue();
                   count--;
                 } else if(role.mRole == Member.RoleType.MASTER.typeValue()) {
                   role.mRole = Member.RoleType.ORDINARY.typeValue();
                   count--;
                 }
              }
            }
            // The member list is written to the cache even when it is null, as long as the owner
            // update succeeded.
            IMModule.getInstance().getConversationCache().updateMembers(mCid,mMembers);
          }
          return rpcResult;
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }

  }

  @Override
  public void quitSilent(final Message message, final Callback<Void> callback) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] quitSilent, cid=" + mCid);
      if (mConversationType == 1) {
        return;
      }
      if (!IMUtils.isLogin(callback)) {
        return;
      }

      new IMTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> listener) {
          MessageConverter.setCreatorType((MessageImpl) message, Message.CreatorType.SYSTEM);
          IMModule.getInstance().getConversationRpc().quitSilent(mCid,
                  false,
                  MessageConverter.buildMessageModel((MessageImpl) message, getIMContext().getNick()), listener);
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().remove(mCid)) {
            IMModule.getInstance().getMessageCache().clearMessage(mCid);
          }

          return rpcResult;
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  @Override
  public void disband(final Callback<Void> callback) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] disband, cid=" + mCid);
      if (mConversationType == 1) {
        return;
      }
      if (!IMUtils.isLogin(callback)) {
        return;
      }
      new IMTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> listener) {
          IMModule.getInstance().getConversationRpc().disband(mCid, listener);
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().remove(mCid)) {
            IMModule.getInstance().getMessageCache().clearMessage(mCid);
          }

          return rpcResult;
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  @Override
  public void sendTypingEvent(final TypingCommand command, final TypingType type) {
    // Only type 1 conversations send typing events. No callback is passed and no result is
    // checked.
    if (mConversationType == 1) {
      new IMTask<Void, Void>(null, false, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> listener) {
          IMModule.getInstance().getConversationRpc().sendTypingEvent(mCid, command, type, null);
        }
      }.start();
    }
  }

  @Override
  public void setOnlyOwnerModifiable(final boolean canModify, final Callback<Void> callback) {
    TraceWrapper trace = null;
    // canModify true maps to AUTHORITY_PRIVATE (1), meaning only the owner may modify; false maps
    // to AUTHORITY_PUBLIC (0).
    final int newAuthority = canModify?AUTHORITY_PRIVATE:AUTHORITY_PUBLIC;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      trace.info("[API] setOnlyOwnerModifiable, cid=" + mCid + " canModify:" + canModify);
      if (mConversationType == 1) {
        return;
      }
      if (!IMUtils.isLogin(callback)) {
        return;
      }
      new IMTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<Void> listener) {
          IMModule.getInstance().getConversationRpc().updateAuthority(mCid, newAuthority, listener);
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess && IMModule.getInstance().getConversationCache().updateAuthority(mCid, newAuthority)) {
            mAuthority = newAuthority;
          }

          return rpcResult;
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  @Override
  public boolean getOnlyOwnerModifiable() {
    return mSyncConversation == null ? mAuthority == AUTHORITY_PRIVATE : mSyncConversation.mAuthority == AUTHORITY_PRIVATE;
  }

  @Override
  public long getOwnerId() {
    return mSyncConversation == null ? mOwnerId:mSyncConversation.mOwnerId;
  }

  @Override
  public String getParentId() {
    return mSyncConversation == null ? mParentId : mSyncConversation.mParentId;
  }

  @Override
  public boolean isParent() {
    return mSyncConversation == null ? mIsParent : mSyncConversation.mIsParent;
  }

  @Override
  public void getChildren(final Callback<List<Conversation>> callback) {
    TraceWrapper trace = null;
    try {
      trace = TraceUtil.startTrace("[TAG] Conv");
      // A conversation that is not a parent is a parameter error.
      if (!mIsParent) {
        CallbackUtils.onException(callback, "101002", "PARAMETER_ERR not parent conversation");
        trace.error("[API] param err, not parent conv");
        return;
      }

      new IMTask<Void, List<ConversationImpl>>(new IMUtils.ListCallback<>(callback), true, getIMContext().getExecutor()) {
        @Override
        public void onExecuteRpc(Void param, Callback<List<ConversationImpl>> listener) {
          // Children are read from the cache only after a server fetch has succeeded and set this
          // bit in the stored flag.
          if ((mFlag & FLAG_CHILDREN_CACHED) != 0) {
            List<Conversation> list = IMModule.getInstance().getConversationCache().queryChildren(mCid);
            CallbackUtils.onSuccess(callback, list == null ? new ArrayList<Conversation>() : list);
          } else {
            IMModule.getInstance().getConversationRpc().getChildren(mCid, listener);
          }
        }

        @Override
        public RPCResult onAfterRpc(RPCResult rpcResult) {
          if (rpcResult.mIsSuccess) {
            ArrayList<ConversationImpl> retList = IMModule.getInstance().getConversationCache().bulkMergeAndGetChildren(rpcResult.mRpcResult);
            if (retList != null) {
              // The bit is written to the cache only when the merge returned a list; mFlag on this
              // instance is left as it was.
              IMModule.getInstance().getConversationCache().updateFlag(mCid, mFlag | FLAG_CHILDREN_CACHED);

              Collections.sort(retList);
              rpcResult.mRpcResult = retList;
            }
          }
          return rpcResult;
        }
      }.start();
    } finally {
      TraceUtil.endTrace(trace);
    }
  }

  public ConversationImpl getParent() {
    return mParentConversation;
  }

  public static ConversationImpl fromConversationModel(ConversationModel model, long openId) {
    if (model == null) {
      return null;
    }
    ConversationImpl conversation = fromBaseConversationModel(model.baseConversation, openId);
    if (conversation == null) {
      return null;
    }
    // Only the first of lastMessages is used, and its creation time becomes the last modify time.
    if (model.lastMessages != null && model.lastMessages.size() > 0) {
      MessageModel msgModel = model.lastMessages.get(0);
      conversation.mLastMessage = MessageConverter.getMessageFromModel(msgModel, openId, conversation);
      if (msgModel != null && msgModel.baseMessage != null) {
        conversation.mLastModify = Utils.longValue(msgModel.baseMessage.createdAt);
      }
    }

    return conversation;
  }

  public static ConversationImpl fromBaseConversationModel(BaseConversationModel baseModel, long openId) {
    ConversationImpl conversation = null;
    if (baseModel != null) {
      conversation = new ConversationImpl();

      conversation.mCid = baseModel.conversationId;
      int type = Utils.intValue(baseModel.type);
      conversation.mConversationType = type;
      conversation.mTag = Utils.longValue(baseModel.tag);

      // For type 1, title and icon are both the peer's open id as text, and the member count is
      // fixed at 2. Authority is read only for other types.
      if (type == 1) {
        long otherId = ConversationServiceImpl.getPeerOpenId(baseModel.conversationId, openId);
        conversation.mTitle = String.valueOf(otherId);
        conversation.mIcon = String.valueOf(otherId);
        conversation.mTotalMemberCount = 2;
      } else {
        conversation.mTitle = baseModel.title;
        conversation.mIcon = baseModel.icon;
        conversation.mTotalMemberCount = Utils.intValue(baseModel.memberCount);
        conversation.mAuthority = Utils.intValue(baseModel.authority);
      }

      conversation.mCreateAt = Utils.longValue(baseModel.createAt);
      // Unread count and draft are never taken from the model; copyLocalAttribute carries them
      // over from a stored instance.
      conversation.mUnreadCount = 0;
      conversation.mDraftText = null;

      // Status 0 means hidden; any other value, or a missing status, means NORMAL.
      if (baseModel.status != null && baseModel.status.intValue() == 0) {
        conversation.mStatus = ConversationStatus.HIDE;
      } else {
        conversation.mStatus = ConversationStatus.NORMAL;
      }

      conversation.mExtension = baseModel.extension;
      conversation.mPrivateExtension = baseModel.memberExtension;
      conversation.mNotificationSound = baseModel.notificationSound;
      // notificationOff is unboxed without a null check, so the model must carry it. A value of 0
      // means notifications are on.
      conversation.mIsNotification = baseModel.notificationOff.intValue() == 0;
      conversation.mTop = Utils.longValue(baseModel.sort);
      conversation.mMemberLimit = Utils.intValue(baseModel.memberLimit);
      conversation.mGroupLevel = Utils.intValue(baseModel.superGroup);
      // Parent id "0" is stored as null, so the child and root checks treat the conversation as
      // having no parent.
      conversation.mParentId = "0".equals(baseModel.parentId) ? null : baseModel.parentId;
      // nodeType 1 marks a parent conversation.
      conversation.mIsParent = Utils.intValue(baseModel.nodeType) == 1;
      conversation.mOwnerId = Utils.longValue(baseModel.ownerId);
    }
    return conversation;
  }

  @Override
  public final boolean equals(Object o) {
    // Equality is by conversation id only. When the other instance has a null id the result is
    // false, even if this one's id is also null.
    boolean retval = (o != null && (o instanceof ConversationImpl));

    // same-instance
    if (retval && (this == o)) {
      return true;
    }

    if (retval) {
      ConversationImpl conversation = (ConversationImpl) o;
      retval = (conversation.mCid != null && conversation.mCid.equals(mCid));
    }

    return retval;
  }

  @Override
  public final int hashCode() {
    return mCid == null ? 0 : mCid.hashCode();
  }

  // copy all fields from another conversation with the same id.
  public final void copyFrom(ConversationImpl conversation) {
    // Copies nothing when the ids differ. An instance with a null id adopts the other's id and
    // fields.
    if (!(mCid == null || mCid.equals(conversation.mCid))) {
      return;
    }
    mCid = conversation.mCid;

    mConversationType = conversation.mConversationType;
    mTag = conversation.mTag;
    mTitle = conversation.mTitle;
    mIcon = conversation.mIcon;
    mLastMessage = conversation.mLastMessage;
    mUnreadCount = conversation.mUnreadCount;
    mDraftText = conversation.mDraftText;
    mTotalMemberCount = conversation.mTotalMemberCount;
    mExtension = conversation.mExtension;
    mPrivateExtension = conversation.mPrivateExtension;
    mStatus = conversation.mStatus;
    mCreateAt = conversation.mCreateAt;
    mIsNotification = conversation.mIsNotification;
    mNotificationSound = conversation.mNotificationSound;
    mAtStatus = conversation.mAtStatus;
    mLocalExtras = conversation.mLocalExtras;

    mTop = conversation.mTop;
    mLastModify = conversation.mLastModify;

    // The live copy reference is shared, so the getters of both instances read the same source.
    mSyncConversation = conversation.mSyncConversation;

    mAuthority = conversation.mAuthority;
    mMembers = conversation.mMembers;
    mMemberLimit = conversation.mMemberLimit;
    mGroupLevel = conversation.mGroupLevel;

    mParentId = conversation.mParentId;
    mIsParent = conversation.mIsParent;
    mFlag = conversation.mFlag;
    mOwnerId = conversation.mOwnerId;
  }

  /**
   * Copies only the fields that fromBaseConversationModel does not fill from the server model, so
   * merging a fresh model keeps local state. Null is ignored.
   */
  public final void copyLocalAttribute(ConversationImpl conversation) {
    if (null != conversation) {
      mUnreadCount = conversation.mUnreadCount;
      mDraftText = conversation.mDraftText;
      mAtStatus = conversation.mAtStatus;
      mLocalExtras = conversation.mLocalExtras;
      mLastModify = conversation.mLastModify;
      mFlag = conversation.mFlag;
    }
  }

  @Override
  public final int compareTo(Conversation another) {
    if (another == null) {
      // A null argument sorts after this conversation.
      return -1;
    }

    /** 1.top desc. */
    long val = another.getTop() - mTop;
    if (val > 0) {
      return 1;
    }
    if (val < 0) {
      return -1;
    }

    /** 2. last modify desc. */
    val = another.getLastModify() - mLastModify;
    if (val > 0) {
      return 1;
    }
    if (val < 0) {
      return -1;
    }

    /** 3. last-message.create_at desc. */
    Message lhs = mLastMessage;
    Message rhs = another.latestMessage();
    // A conversation without a last message sorts after one that has one; two without are equal.
    if (lhs == null) {
      return rhs == null ? 0 : 1;
    }
    if (rhs == null) {
      return -1;
    }

    // 降序.
    val = rhs.createdAt() - lhs.createdAt();
    return val < 0 ? -1 : (val > 0 ? 1 : 0);
  }

  public static boolean isRootConversation(Conversation conversation) {
    // A parent is always a root, and so is any conversation without a parent id.
    return conversation != null && (conversation.isParent() || TextUtils.isEmpty(conversation.getParentId()));
  }

  public static boolean isChildConversation(Conversation conversation) {
    return conversation != null && !conversation.isParent() && !TextUtils.isEmpty(conversation.getParentId());
  }

  public static boolean isNormalConversation(Conversation conversation) {
    return conversation != null && !conversation.isParent() && TextUtils.isEmpty(conversation.getParentId());
  }

  /**
   * KICKOUT and DISBAND count as visible and as invalid, but not as hidden.
   */
  public static boolean isHide(Conversation conversation) {
    if (conversation != null) {
      ConversationStatus status = conversation.status();
      if (status == ConversationStatus.HIDE || status == ConversationStatus.OFFLINE) {
        return true;
      }
    }
    return false;
  }

  public static boolean isVisible(Conversation conversation) {
    if (conversation != null) {
      ConversationStatus status = conversation.status();
      if (status == ConversationStatus.NORMAL
              || status == ConversationStatus.KICKOUT
              || status == ConversationStatus.DISBAND) {
        return true;
      }
    }
    return false;
  }

  public static boolean isInvalid(Conversation conversation) {
    if (conversation != null) {
      ConversationStatus status = conversation.status();
      if (status == ConversationStatus.QUIT
              || status == ConversationStatus.KICKOUT
              || status == ConversationStatus.DISBAND) {
        return true;
      }
      return false;
    }
    // A null conversation counts as invalid.
    return true;
  }

  public static boolean isAbsentOrParent(Conversation conversation) {
    // True for null, or for a child conversation whose parent instance is not attached.
    return ((conversation == null) || (isChildConversation(conversation) && ((ConversationImpl) conversation).getParent() == null));
  }

}
