/*
 * Handles the current user's profile edits, lookups of other users by id or by mobile, and
 * per-user alias, remark sound and remark extension edits, all through one lazily created
 * singleton. Each public call checks its arguments, then checks login, then starts an IMTask on
 * the IMContext executor. In that task, onExecuteRpc either answers the caller's callback straight
 * from the user cache or hands rpcHandler to a UserRpc call. onAfterRpc then writes successful
 * results back into the cache and returns the result object, sometimes replaced by a fresh cache
 * read. Listener registration is passed to UserNotifier, and the nested sync listener refetches
 * all remarks when its onTooLong2 event fires.
 */
package com.alibaba.wukong.im.user;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.analytics.StatisticsTools;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.idl.user.models.AliasModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.alibaba.wukong.im.IMConstants;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserListener;
import com.alibaba.wukong.im.UserService;
import com.alibaba.wukong.im.base.IMTask;
import com.alibaba.wukong.im.base.IMUtils;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.utils.Utils;
import com.alibaba.wukong.im.UserNotifier;
import com.alibaba.wukong.im.UserEntity;
import com.alibaba.wukong.sync.SyncAck;
import com.alibaba.wukong.sync.SyncEventListener;
import com.alibaba.wukong.upload.UploadObserver;
import com.alibaba.wukong.upload.UploadService;
import com.selrovel.protocol.media.MediaIdEncodingException;
import com.selrovel.protocol.media.MediaIdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User service implementation.
 */
public class UserServiceImpl implements UserService {

    /**
     * Also used as the limit for remark sound values. A length of 256 passes and 257 fails with
     * code 101002. A null value skips the check and is sent as is.
     */
    private static final int ALIAS_MAX_LEN = 256;//备注名最长256
    /**
     * Compared with a strict greater-than against the JSON built from the merged map, not the raw
     * arguments, so a JSON string of exactly 4098 characters is still sent.
     */
    private static final int EXT_MAX_LEN = 4098;//扩展字段键值对转成json字符串后长度最大值

    /**
     * Private, so instances come only from InstanceHandler.
     */
    private UserServiceImpl() {
    }

    /**
     * Returns the one shared instance. The first call makes the JVM initialize InstanceHandler,
     * whose static field then builds it.
     */
    public static UserService getInstance() {
        return InstanceHandler.sInstance;
    }

    /**
     * Holder class: the JVM runs its static initializer once, on first access to sInstance, so the
     * instance is created lazily without any explicit locking here.
     */
    static class InstanceHandler {
        public static UserServiceImpl sInstance = new UserServiceImpl();

        private InstanceHandler() {
        }
    }

    /**
     * Changes the current user's avatar. An empty argument fails with 101002 before the login
     * check, so bad input is reported even when logged out. The same check-then-login order is
     * kept by every method below.
     */
    @Override
    public void updateAvatar(Callback<Void> callback, final String avatar) {
        if (TextUtils.isEmpty(avatar)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid avatar");
            return;
        }
        // Stops when isLogin returns false. isLogin receives the callback, so any not-logged-in
        // report is left to it.
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        // Created outside the task and captured by both phases, so the avatar stored on it in
        // onExecuteRpc is the value onAfterRpc later writes to the cache: the converted HTTP URL
        // for an uploaded file, or the given string otherwise.
        final ProfileModel model = new ProfileModel();
        model.openId = IMContext.getInstance().getUid();
        new IMTask<Void, Void>(callback, true, IMContext.getInstance().getExecutor()) {

            @Override
            public void onExecuteRpc(Void params, final Callback<Void> rpcHandler) {
                // A local file is uploaded first, and the profile RPC is sent only from
                // onUploadFinished. The RPC step therefore finishes from the upload observer's
                // callbacks rather than within this method.
                if (Utils.isLocalUrl(avatar)) {
                    UploadService.getInstance().doUploadFile(avatar, new UploadObserver() {
                        @Override
                        public void updateUploadProgress(String requestId, int totalSize, int uploadSize, final int progress) {
                            // Progress is posted to the UI thread with null data. When no callback
                            // was given, it is dropped.
                            if (callback != null) {
                                CallbackUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(null, progress);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onUploadFinished(String requestId, String mediaId) {
                            try {
                                // The upload's media id is converted to an HTTP URL before being
                                // stored on the model. If conversion throws, code 101005 goes to
                                // rpcHandler and no profile RPC is made.
                                String url = MediaIdManager.transferToHttpUrl(mediaId);
                                model.avatar = url;
                                IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
                            } catch (MediaIdEncodingException e) {
                                Log.e("UserService", "Transfer mediaid to url failed");
                                e.printStackTrace();
                                CallbackUtils.onException(rpcHandler, "101005", "Transfer mediaid to url failed");
                            }
                        }

                        @Override
                        public void onUploadFail(String requestId, int errorCode, String errorDesc) {
                            // Reports the upload failure straight to the caller's callback, with
                            // code 101005 and the uploader's own description.
                            CallbackUtils.onException(callback, "101005", errorDesc);
                        }
                    });

                } else {
                    // Anything not recognized as a local path is sent unchanged as the avatar URL.
                    model.avatar = avatar;
                    IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
                }
            }

            @Override
            public IMTask<Void, Void>.RPCResult onAfterRpc(IMTask<Void, Void>.RPCResult rpcResult) {
                // The cache is touched only after a successful RPC, so a failed update leaves the
                // cached avatar as it was.
                if (rpcResult.mIsSuccess) {
                    //update cache
                    IMModule.getInstance().getUserCache().updateAvatar(model.openId, model.avatar);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Sets the current user's nickname on the server. Only after success is it written to the user
     * cache and to AuthService, so both local copies stay unchanged on failure.
     */
    @Override
    public void updateNickname(Callback<Void> callback, final String nickName) {
        if (TextUtils.isEmpty(nickName)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid nickname");
            return;
        }
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        new IMTask<Void, Void>(callback, true, IMContext.getInstance().getExecutor()) {

            @Override
            public void onExecuteRpc(Void params, final Callback<Void> rpcHandler) {
                ProfileModel model = new ProfileModel();
                model.openId = IMContext.getInstance().getUid();
                model.nick = nickName;
                IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public IMTask<Void, Void>.RPCResult onAfterRpc(IMTask<Void, Void>.RPCResult rpcResult) {
                if (rpcResult.mIsSuccess) {
                    //update cache and auth account
                    IMModule.getInstance().getUserCache().updateNickname(IMContext.getInstance().getUid(), nickName);
                    // Keeps the nickname held by AuthService for the logged-in account in step
                    // with the profile.
                    AuthService.getInstance().setNickname(nickName);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Changes the current user's mobile number. Only an empty mobile is rejected, and countryCode
     * is not checked. The RPC model carries the mobile alone, while countryCode is used only in
     * the cache update after success.
     */
    @Override
    public void updateMobile(Callback<Void> callback, final String countryCode, final String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid mobile");
            return;
        }
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        new IMTask<Void, Void>(callback, true, IMContext.getInstance().getExecutor()) {

            @Override
            public void onExecuteRpc(Void params, final Callback<Void> rpcHandler) {
                ProfileModel model = new ProfileModel();
                model.openId = IMContext.getInstance().getUid();
                model.mobile = mobile;
                IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public IMTask<Void, Void>.RPCResult onAfterRpc(IMTask<Void, Void>.RPCResult rpcResult) {
                if (rpcResult.mIsSuccess) {
                    //update cache
                    IMModule.getInstance().getUserCache().updateMobile(IMContext.getInstance().getUid(), countryCode, mobile);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Follows the same pattern as updateNickname, but for the current user's own remark field. The
     * cache is the only local copy updated.
     */
    @Override
    public void updateRemark(Callback<Void> callback, final String remark) {
        if (TextUtils.isEmpty(remark)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid remark");
            return;
        }
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        new IMTask<Void, Void>(callback, true, IMContext.getInstance().getExecutor()) {

            @Override
            public void onExecuteRpc(Void params, final Callback<Void> rpcHandler) {
                ProfileModel model = new ProfileModel();
                model.openId = IMContext.getInstance().getUid();
                model.remark = remark;
                IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public IMTask<Void, Void>.RPCResult onAfterRpc(IMTask<Void, Void>.RPCResult rpcResult) {
                if (rpcResult.mIsSuccess) {
                    //update cache
                    IMModule.getInstance().getUserCache().updateRemark(IMContext.getInstance().getUid(), remark);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Adds or replaces one key in the current user's extension map. The server receives the whole
     * map, not just this pair: the cached map is copied, the new pair is put on top, and the
     * result is serialized to JSON. Both key and value must be non-empty.
     */
    @Override
    public void updateExtension(Callback<Void> callback, final String key, final String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR param is null");
            return;
        }
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        new IMTask<Void, Void>(callback, true, IMContext.getInstance().getExecutor()) {

            @Override
            public void onExecuteRpc(Void params, final Callback<Void> rpcHandler) {
                Map<String, String> ext = new HashMap<String, String>();
                // If the user or its extension map is not cached, the JSON carries only the new
                // pair. Example: cached {a=1, b=2} with key b, value 3 sends {a=1, b=3}.
                UserEntity user = IMModule.getInstance().getUserCache().getUser(IMContext.getInstance().getUid());
                if (user != null && user.mExtension != null) {
                    ext.putAll(user.mExtension);
                }
                // the new value overrides the cached one
                ext.put(key, value);
                ProfileModel model = new ProfileModel();
                model.openId = IMContext.getInstance().getUid();
                model.extension = Utils.toJson(ext);
                // The size check runs on the merged, serialized form, so a small new pair can
                // still be rejected when the cached keys are large. The rejection goes to the
                // caller's callback with 101002, and no RPC is made.
                if (model.extension.length() > EXT_MAX_LEN) {
                    CallbackUtils.onException(callback, "101002", "PARAMETER_ERR extension out of size!");
                    return;
                }
                IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public IMTask<Void, Void>.RPCResult onAfterRpc(IMTask<Void, Void>.RPCResult rpcResult) {
                // Only the single changed key is written back into the cache; the other keys sent
                // were copied from it.
                if (rpcResult.mIsSuccess) {
                    //update cache
                    IMModule.getInstance().getUserCache().updateExtension(IMContext.getInstance().getUid(), key, value);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Same merge-and-send flow as the single-key overload, for a whole map. A null or empty map
     * fails with 101002.
     */
    @Override
    public void updateExtension(Callback<Void> callback, final Map<String, String> extension) {
        if (extension == null || extension.isEmpty()) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid param");
            return;
        }
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        new IMTask<Void, Void>(callback, true, IMContext.getInstance().getExecutor()) {

            @Override
            public void onExecuteRpc(Void params, final Callback<Void> rpcHandler) {
                // Caller keys override cached ones, and cached keys the caller left out are sent
                // unchanged. Example: cached {a=1, b=2} with extension {a=5, c=3} sends {a=5, b=2,
                // c=3}.
                Map<String, String> ext = new HashMap<String, String>();
                UserEntity user = IMModule.getInstance().getUserCache().getUser(IMContext.getInstance().getUid());
                if (user != null && user.mExtension != null) {
                    ext.putAll(user.mExtension);
                }
                // the new values override the cached ones
                ext.putAll(extension);
                ProfileModel model = new ProfileModel();
                model.openId = IMContext.getInstance().getUid();
                model.extension = Utils.toJson(ext);
                if (model.extension.length() > EXT_MAX_LEN) {
                    CallbackUtils.onException(callback, "101002", "PARAMETER_ERR extension out of size!");
                    return;
                }
                IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public IMTask<Void, Void>.RPCResult onAfterRpc(IMTask<Void, Void>.RPCResult rpcResult) {
                // The cache receives the caller's map, not the merged map that was sent.
                if (rpcResult.mIsSuccess) {
                    //update cache
                    IMModule.getInstance().getUserCache().updateExtensions(IMContext.getInstance().getUid(), extension);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Sends nickname and avatar in one profile update. It fails only when both are empty, so
     * either one may be null or empty; that value is then placed in the model and passed to the
     * cache as given. Unlike updateAvatar, a local path is not uploaded here.
     */
    @Override
    public void updateNickAndAvatar(Callback<Void> callback, final String nickname, final String avatar) {
        if (TextUtils.isEmpty(nickname) && TextUtils.isEmpty(avatar)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR params are null");
            return;
        }
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        new IMTask<Void, Void>(callback, true, IMContext.getInstance().getExecutor()) {

            @Override
            public void onExecuteRpc(Void params, final Callback<Void> rpcHandler) {
                ProfileModel model = new ProfileModel();
                model.openId = IMContext.getInstance().getUid();
                model.nick = nickname;
                model.avatar = avatar;
                IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public IMTask<Void, Void>.RPCResult onAfterRpc(IMTask<Void, Void>.RPCResult rpcResult) {
                if (rpcResult.mIsSuccess) {
                    //update cache
                    IMModule.getInstance().getUserCache().updateNickname(IMContext.getInstance().getUid(), nickname);
                    IMModule.getInstance().getUserCache().updateAvatar(IMContext.getInstance().getUid(), avatar);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Updates any subset of gender, birthday, nickname, remark and city. No parameter is
     * validated, so a call with all nulls still sends a model holding only openId.
     */
    @Override
    public void updateProfile(Callback<Void> callback, final User.Gender gender, final Long birthday, final
    String nickname, final String remark, final String city) {
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        new IMTask<Void, Void>(callback, true, IMContext.getInstance().getExecutor()) {

            @Override
            public void onExecuteRpc(Void params, final Callback<Void> rpcHandler) {
                ProfileModel model = new ProfileModel();
                model.openId = IMContext.getInstance().getUid();
                // Null arguments are left out of the model, and gender is sent as its typeValue
                // code.
                if (gender != null) {
                    model.gender = gender.typeValue();
                }
                if (birthday != null) {
                    model.dob = birthday;
                }
                if (nickname != null) {
                    model.nick = nickname;
                }
                if (remark != null) {
                    model.remark = remark;
                }
                if (city != null) {
                    model.city = city;
                }
                IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public IMTask<Void, Void>.RPCResult onAfterRpc(IMTask<Void, Void>.RPCResult rpcResult) {
                // Every argument, nulls included, is handed to the cache's updateProfile.
                if (rpcResult.mIsSuccess) {
                    //update cache
                    IMModule.getInstance().getUserCache().updateProfile(IMContext.getInstance().getUid(), gender, birthday, nickname,
                            remark, city);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Looks up one user by id, preferring the cache. A null, zero or negative id fails with
     * 101002.
     */
    @Override
    public void getUser(Callback<User> callback, final Long openId) {
        if (openId == null || openId <= 0) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid openId");
            return;
        }
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        new IMTask<Void, UserEntity>(callback, true, IMContext.getInstance().getExecutor()) {

            @Override
            public void onExecuteRpc(Void params, final Callback<UserEntity> rpcHandler) {
                TraceWrapper traceWrapper = null;
                try {
                    traceWrapper = TraceUtil.startTrace("[TAG] getUser onExecuteRpc");
                    // ask cache first then ask server
                    UserEntity user = IMModule.getInstance().getUserCache().getUser(openId);
                    // While IMConstants.USER_AVAILABLE is false, the cache result is returned as
                    // is, null or not and with or without a profile, and the server is never
                    // asked.
                    if (!IMConstants.USER_AVAILABLE) {
                        traceWrapper.info("[API] return from local without profile");
                        CallbackUtils.onSuccess(callback, user);
                        return;
                    }
                    //return the cached user only if its profile is available, else read from rpc
                    if (user != null && user.version() > 0) {
                        traceWrapper.info("[API] return from local with profile");
                        CallbackUtils.onSuccess(callback, user);
                        return;
                    }
                    // Reached when the cached entity is missing or its version is 0 or below. For
                    // example, a cached user with version 0 is refetched. The early returns above
                    // answer callback directly without calling rpcHandler.
                    traceWrapper.info("[API] rpc get");
                    IMModule.getInstance().getUserRpc().getUser(openId, rpcHandler);
                } finally {
                    TraceUtil.endTrace(traceWrapper);
                }
            }

            @Override
            public IMTask<Void, UserEntity>.RPCResult onAfterRpc(IMTask<Void, UserEntity>.RPCResult rpcResult) {
                TraceWrapper traceWrapper = null;
                try {
                    traceWrapper = TraceUtil.startTrace("[TAG] getUser onAfterRpc");
                    // The server entity is merged into the cache, so the object finally returned
                    // is the cache's entity for this id, not the one the RPC produced.
                    if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        //update cache
                        IMModule.getInstance().getUserCache().mergeUser(rpcResult.mRpcResult);
                        //fetch cache for complete property
                        rpcResult.mRpcResult = IMModule.getInstance().getUserCache().getUser(openId);
                        traceWrapper.info("[API] rpc result:" + rpcResult.mRpcResult.alias());
                    }
                } finally {
                    TraceUtil.endTrace(traceWrapper);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Resolves a list of ids. Every cached user that has a profile is used, and only the rest are
     * requested from the server.
     */
    @Override
    public void listUsers(Callback<List<User>> callback, List<Long> openIds) {
        if (openIds == null || openIds.isEmpty()) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR openIds is empty");
            return;
        }
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        // Copying keeps the caller's list unchanged while ids are removed below. The users list
        // collects the cached hits and is shared with onAfterRpc as the fallback result.
        final List<Long> openIdsCopy = new ArrayList<Long>(openIds);
        final List<UserEntity> users = new ArrayList<UserEntity>();
        new IMTask<Void, List<UserEntity>>(new IMUtils.ListCallback<>(callback), true, IMContext.getInstance().getExecutor
                ()) {

            @Override
            public void onExecuteRpc(Void params, final Callback<List<UserEntity>> rpcHandler) {
                TraceWrapper traceWrapper = null;
                try {
                    traceWrapper = TraceUtil.startTrace("[TAG] listUsers onExecuteRpc");
                    List<UserEntity> localList = IMModule.getInstance().getUserCache().getUsers(openIdsCopy);
                    ArrayList<User> allLocalList = new ArrayList<>();
                    int reqSize = openIdsCopy.size();
                    //if user profile is not available, return all local data
                    if (!IMConstants.USER_AVAILABLE) {
                        // While USER_AVAILABLE is false, whatever the cache returned is the
                        // answer, however many ids were missing.
                        allLocalList.addAll(localList);
                        CallbackUtils.onSuccess(callback, allLocalList);
                        traceWrapper.info("[API] return local data without profile" + ":openid size=" + reqSize + " data " +
                                "size=" + allLocalList.size());
                        return;
                    }
                    //keep the cached users with profile, read the others from rpc
                    for (UserEntity user : localList) {
                        if (user != null && user.version() > 0) {
                            users.add(user);
                            // Long.valueOf makes this call remove(Object) rather than remove(int
                            // index). Each call drops one occurrence of that id from the list sent
                            // to the server.
                            openIdsCopy.remove(Long.valueOf(user.openId()));
                        }
                    }
                    // Example: ids [1,2,3] all cached with version above 0 gives 3 hits, so no RPC
                    // is made. If only id 1 qualifies, users is [1] and the RPC is asked for
                    // [2,3].
                    if (users.size() == reqSize) {
                        allLocalList.addAll(users);
                        CallbackUtils.onSuccess(callback, allLocalList);
                        traceWrapper.info("[API] return local data with profile" + ":openid size=" + reqSize + " data " +
                                "size=" + allLocalList.size());
                        return;
                    }
                    traceWrapper.info("[API] rpc get");
                    IMModule.getInstance().getUserRpc().listUsers(openIdsCopy, rpcHandler);
                } finally {
                    TraceUtil.endTrace(traceWrapper);
                }
            }

            @Override
            public IMTask<Void, List<UserEntity>>.RPCResult onAfterRpc(IMTask<Void, List<UserEntity>>.RPCResult
                                                                              rpcResult) {
                TraceWrapper traceWrapper = null;
                try {
                    traceWrapper = TraceUtil.startTrace("[TAG] listUsers onAfterRpc");
                    // After merging, the result is reread from the cache using the caller's full
                    // id list, so it covers both the earlier hits and the newly fetched users, in
                    // the order the cache returns them.
                    if (rpcResult.mIsSuccess) {
                        //update cache
                        IMModule.getInstance().getUserCache().bulkMerge(rpcResult.mRpcResult);
                        //fetch cache for complete property
                        rpcResult.mRpcResult = IMModule.getInstance().getUserCache().getUsers(openIds);
                        traceWrapper.info("[API] rpc suc:" + rpcResult.mRpcResult.size());
                    } else {
                        // If some users were found locally, an RPC failure becomes a success
                        // carrying just those users. In the example above that would be [1]. With
                        // no local hits, the failure stands.
                        traceWrapper.error("[API] rpc err.local size:" + users.size());
                        //return the user has profile
                        if (!users.isEmpty()) {
                            rpcResult.mIsSuccess = true;
                            rpcResult.mRpcResult = users;
                        }
                    }
                } finally {
                    TraceUtil.endTrace(traceWrapper);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Looks up a user by mobile. Any cached entity counts as a hit; there is no version or
     * USER_AVAILABLE check here. An RPC answer is merged into the cache and returned as is,
     * without a reread.
     */
    @Override
    public void getUser(Callback<User> callback, final String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid mobile");
            return;
        }
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        new IMTask<Void, UserEntity>(callback, true, IMContext.getInstance().getExecutor()) {

            @Override
            public void onExecuteRpc(Void params, final Callback<UserEntity> rpcHandler) {
                // ask cache first then ask server
                UserEntity user = IMModule.getInstance().getUserCache().getUserByMobile(mobile);
                if (user != null) {
                    CallbackUtils.onSuccess(callback, user);
                    return;
                }
                IMModule.getInstance().getUserRpc().getUserByMobile(mobile, rpcHandler);
            }

            @Override
            public IMTask<Void, UserEntity>.RPCResult onAfterRpc(IMTask<Void, UserEntity>.RPCResult rpcResult) {
                if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                    //update cache
                    IMModule.getInstance().getUserCache().mergeUser(rpcResult.mRpcResult);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Resolves users by mobile number. Cached entities are reused, the remaining numbers are
     * requested from the server, and isCreateNew is passed to the RPC unchanged.
     */
    @Override
    public void listUsers(Callback<List<User>> callback, List<String> mobiles, boolean isCreateNew) {
        if (mobiles == null || mobiles.isEmpty()) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR mobiles is empty");
            return;
        }
        if (!IMUtils.isLogin(callback)) {
            return;
        }
        final List<String> mobilesCopy = new ArrayList<String>(mobiles);
        final List<UserEntity> users = new ArrayList<UserEntity>();
        new IMTask<Void, List<UserEntity>>(new IMUtils.ListCallback<>(callback), true, IMContext.getInstance()
                .getExecutor()) {

            @Override
            public void onExecuteRpc(Void params, final Callback<List<UserEntity>> rpcHandler) {
                List<UserEntity> localList = IMModule.getInstance().getUserCache().getUsersByMobiles(mobilesCopy);
                // The cache alone answers only when it returned exactly as many users as numbers
                // requested; a null list sends every number to the RPC. Example: [A,B,C] with only
                // A cached puts A into users and asks the RPC for [B,C].
                if (localList == null || localList.size() != mobilesCopy.size()) {
                    if (localList != null) {
                        users.addAll(localList);
                        for (User user : localList) {
                            // Each cached user's mobile is removed from the copy, one occurrence
                            // per user.
                            mobilesCopy.remove(user.mobile());
                        }
                    }
                    IMModule.getInstance().getUserRpc().listUsersByMobiles(mobilesCopy, isCreateNew, rpcHandler);
                } else {
                    ArrayList<User> allLocalList = new ArrayList<>();
                    allLocalList.addAll(localList);
                    CallbackUtils.onSuccess(callback, allLocalList);
                }
            }

            @Override
            public IMTask<Void, List<UserEntity>>.RPCResult onAfterRpc(IMTask<Void, List<UserEntity>>.RPCResult
                                                                              rpcResult) {
                if (rpcResult.mIsSuccess) {
                    //update cache
                    IMModule.getInstance().getUserCache().bulkMerge(rpcResult.mRpcResult);
                    // Cached users are appended after the server's users, so the example above
                    // yields [B,C,A].
                    rpcResult.mRpcResult.addAll(users);
                } else {
                    // With no cached users, the failure is passed on unchanged.
                    if (!users.isEmpty()) {
                        // 直接返回有缓存的联系人信息，无需开发者处理
                        rpcResult.mIsSuccess = true;
                        rpcResult.mRpcResult = users;
                    }
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Sets the alias for another user, or clears it with null. An id of 0 or below, or an alias
     * over 256 characters, fails with 101002, while an empty string passes. The outer trace covers
     * only validation and starting the task; each task phase opens its own trace in a local of the
     * same name that shadows this one.
     */
    @Override
    public void updateAlias(Callback<User> callback, final long openId, final String alias) {
        TraceWrapper traceWrapper = null;
        try {
            traceWrapper = TraceUtil.startTrace("[TAG] uptAlias start");
            if (openId <= 0) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR unavailable openId");
                traceWrapper.error("[API] openId=" + openId);
                return;
            }
            if (alias != null && alias.length() > ALIAS_MAX_LEN) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR alias too long");
                traceWrapper.error("[API] alias len=" + alias.length());
                return;
            }
            if (!IMUtils.isLogin(callback)) {
                return;
            }
            new IMTask<Void, User>(callback, true, IMContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void params, final Callback<User> rpcHandler) {
                    TraceWrapper traceWrapper = null;
                    try {
                        traceWrapper = TraceUtil.startTrace("[TAG] uptAlias onExecuteRpc");
                        // ask cache first then ask server
                        User user = IMModule.getInstance().getUserCache().getUser(openId);
                        // Skips the RPC when the cached alias already equals the requested one.
                        // Because && binds tighter than ||, this reads: user cached and (both
                        // aliases non-null and equal, or both null). Example: "Tom" against cached
                        // "Tom" returns locally, while null against cached "Tom" goes to the
                        // server.
                        if (user != null && (alias != null && alias.equals(user.alias()) || (alias == null &&
                                user.alias() == null))) {
                            traceWrapper.info("[API] return from local");
                            CallbackUtils.onSuccess(callback, user);
                            return;
                        }

                        AliasModel model = new AliasModel();
                        model.openId = openId;
                        model.alias = alias;
                        traceWrapper.info("[API] rpc upd");
                        // The same updateAlias RPC is used by all four alias-style methods here
                        // and is told apart only by this first argument: 1 here, 16 for the remark
                        // sound, 256 for remark extensions.
                        IMModule.getInstance().getUserRpc().updateAlias(1, model, rpcHandler);
                    } finally {
                        TraceUtil.endTrace(traceWrapper);
                    }
                }

                @Override
                public IMTask<Void, User>.RPCResult onAfterRpc(IMTask<Void, User>.RPCResult rpcResult) {
                    TraceWrapper traceWrapper = null;
                    try {
                        traceWrapper = TraceUtil.startTrace("[TAG] uptAlias onAfterRpc");
                        if (rpcResult.mIsSuccess) {
                            // The cache takes the alias that was sent plus the aliasPinyin from
                            // the server's User. Only when that update returns true is the result
                            // replaced by the cached entity; otherwise the server's object is
                            // returned.
                            User user = rpcResult.mRpcResult;
                            //update cache
                            boolean ret = IMModule.getInstance().getUserCache().updateAlias(openId, alias, user
                                    .aliasPinyin());
                            //fetch cache for complete property
                            if (ret) {
                                rpcResult.mRpcResult = IMModule.getInstance().getUserCache().getUser(openId);
                                traceWrapper.info("[API] cache upd ok:" + rpcResult.mRpcResult.alias());
                            }
                        }
                    } finally {
                        TraceUtil.endTrace(traceWrapper);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(traceWrapper);
        }
    }

    /**
     * Same flow as updateAlias, but for the remark sound, sent in AliasModel.audio. It uses the
     * same 256-character limit, and null is allowed.
     */
    @Override
    public void updateRemarkSound(Callback<User> callback, final long openId, final String remarkSound) {
        TraceWrapper traceWrapper = null;
        try {
            traceWrapper = TraceUtil.startTrace("[TAG] updateRemarkSound start");
            if (openId <= 0) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR unavailable openId");
                traceWrapper.error("[API] openId=" + openId);
                return;
            }
            if (remarkSound != null && remarkSound.length() > ALIAS_MAX_LEN) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR remarkSound too long");
                traceWrapper.error("[API] remarkSound len=" + remarkSound.length());
                return;
            }
            if (!IMUtils.isLogin(callback)) {
                return;
            }
            new IMTask<Void, User>(callback, true, IMContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void params, final Callback<User> rpcHandler) {
                    TraceWrapper traceWrapper = null;
                    try {
                        traceWrapper = TraceUtil.startTrace("[TAG] uptRemarkSound onExecuteRpc");
                        // ask cache first then ask server
                        User user = IMModule.getInstance().getUserCache().getUser(openId);
                        // The same null-aware equality test as in updateAlias, applied to the
                        // remark sound, decides whether the RPC can be skipped.
                        if (user != null && (remarkSound != null && remarkSound.equals(user.remarkSound()) ||
                                (remarkSound == null && user.remarkSound() == null))) {
                            traceWrapper.info("[API] return from local");
                            CallbackUtils.onSuccess(callback, user);
                            return;
                        }

                        AliasModel model = new AliasModel();
                        model.openId = openId;
                        model.audio = remarkSound;
                        traceWrapper.info("[API] rpc upd");
                        IMModule.getInstance().getUserRpc().updateAlias(16, model, rpcHandler);
                    } finally {
                        TraceUtil.endTrace(traceWrapper);
                    }
                }

                @Override
                public IMTask<Void, User>.RPCResult onAfterRpc(IMTask<Void, User>.RPCResult rpcResult) {
                    TraceWrapper traceWrapper = null;
                    try {
                        traceWrapper = TraceUtil.startTrace("[TAG] uptRemarkSound onAfterRpc");
                        // The cache is updated with the remark sound only, with no server-provided
                        // value. The result is replaced only when that update returns true.
                        if (rpcResult.mIsSuccess) {
                            //update cache
                            boolean ret = IMModule.getInstance().getUserCache().updateRemarkSound(openId, remarkSound);
                            //fetch cache for complete property
                            if (ret) {
                                rpcResult.mRpcResult = IMModule.getInstance().getUserCache().getUser(openId);
                                traceWrapper.info("[API] cache upd ok:" + rpcResult.mRpcResult.remarkSound());
                            }
                        }
                    } finally {
                        TraceUtil.endTrace(traceWrapper);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(traceWrapper);
        }
    }

    /**
     * Sets one key in the remark extension held for another user. The id must be positive and the
     * key non-empty. The value is not checked and may be null.
     */
    @Override
    public void updateRemarkExtension(Callback<User> callback, final long openId, final String key, final
    String value) {
        TraceWrapper traceWrapper = null;
        try {
            traceWrapper = TraceUtil.startTrace("[TAG] uptRemarkExtension start");
            if (openId <= 0 || TextUtils.isEmpty(key)) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR unavailable openId or key");
                traceWrapper.error("[API] openId=" + openId + " key=" + key);
                return;
            }
            if (!IMUtils.isLogin(callback)) {
                return;
            }
            new IMTask<Void, User>(callback, true, IMContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void params, final Callback<User> rpcHandler) {
                    TraceWrapper traceWrapper = null;
                    try {
                        traceWrapper = TraceUtil.startTrace("[TAG] uptRemarkExtension onExecuteRpc");
                        // ask cache first then ask server
                        User user = IMModule.getInstance().getUserCache().getUser(openId);
                        // Skipping the RPC needs a non-null cached value equal to the new one, so
                        // a null value always goes to the server. Example: cached {k=v} with (k,
                        // v) returns locally, while (k, w) or (k, null) sends an RPC.
                        if (user != null && user.remarkExtension() != null && user.remarkExtension().get(key) !=
                                null && user.remarkExtension().get(key).equals(value)) {
                            traceWrapper.info("[API] return from local");
                            CallbackUtils.onSuccess(callback, user);
                            return;
                        }

                        AliasModel model = new AliasModel();
                        model.openId = openId;
                        // Makes sure the model has a map before the pair is added.
                        if (model.extension == null) {
                            model.extension = new HashMap<String, String>();
                        }
                        // Only this one pair is sent. Unlike updateExtension for the current user,
                        // the cached map is not merged in first.
                        model.extension.put(key, value);
                        traceWrapper.info("[API] rpc upd");
                        IMModule.getInstance().getUserRpc().updateAlias(256, model, rpcHandler);
                    } finally {
                        TraceUtil.endTrace(traceWrapper);
                    }
                }

                @Override
                public IMTask<Void, User>.RPCResult onAfterRpc(IMTask<Void, User>.RPCResult rpcResult) {
                    TraceWrapper traceWrapper = null;
                    try {
                        traceWrapper = TraceUtil.startTrace("[TAG] uptRemarkExtension onAfterRpc");
                        // The cache receives the same single pair. The result becomes the cached
                        // entity only when that update returns true.
                        if (rpcResult.mIsSuccess) {
                            //update cache
                            boolean ret = IMModule.getInstance().getUserCache().updateRemarkExtension(openId, key, value);
                            //fetch cache for complete property
                            if (ret) {
                                rpcResult.mRpcResult = IMModule.getInstance().getUserCache().getUser(openId);
                                traceWrapper.info("[API] cache upd ok:");
                            }
                        }
                    } finally {
                        TraceUtil.endTrace(traceWrapper);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(traceWrapper);
        }
    }

    /**
     * Sends a whole map of remark extension pairs for another user. Only a null map is rejected,
     * so an empty map still produces an RPC. Unlike the single-key overload, nothing is compared
     * with the cache first.
     */
    @Override
    public void updateRemarkExtension(Callback<User> callback, final long openId, final Map<String, String>
            extension) {
        TraceWrapper traceWrapper = null;
        try {
            traceWrapper = TraceUtil.startTrace("[TAG] uptRemarkExtension start");
            if (openId <= 0 || extension == null) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR unavailable openId or extension");
                traceWrapper.error("[API] openId=" + openId + " extension=" + extension);
                return;
            }
            if (!IMUtils.isLogin(callback)) {
                return;
            }
            new IMTask<Void, User>(callback, true, IMContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void params, final Callback<User> rpcHandler) {
                    TraceWrapper traceWrapper = null;
                    try {
                        traceWrapper = TraceUtil.startTrace("[TAG] uptRemarkExtension onExecuteRpc");
                        AliasModel model = new AliasModel();
                        model.openId = openId;
                        if (model.extension == null) {
                            model.extension = new HashMap<String, String>();
                        }
                        // The caller's pairs are copied into the model's map, and that map is what
                        // the RPC sends.
                        model.extension.putAll(extension);
                        traceWrapper.info("[API] rpc upd");
                        IMModule.getInstance().getUserRpc().updateAlias(256, model, rpcHandler);
                    } finally {
                        TraceUtil.endTrace(traceWrapper);
                    }
                }

                @Override
                public IMTask<Void, User>.RPCResult onAfterRpc(IMTask<Void, User>.RPCResult rpcResult) {
                    TraceWrapper traceWrapper = null;
                    try {
                        traceWrapper = TraceUtil.startTrace("[TAG] uptRemarkExtension onAfterRpc");
                        // The cache receives the caller's map. As in the other alias-style
                        // methods, the result is swapped for the cached entity only when that
                        // update returns true.
                        if (rpcResult.mIsSuccess) {
                            //update cache
                            boolean ret = IMModule.getInstance().getUserCache().updateRemarkExtensions(openId, extension);
                            //fetch cache for complete property
                            if (ret) {
                                rpcResult.mRpcResult = IMModule.getInstance().getUserCache().getUser(openId);
                                traceWrapper.info("[API] cache upd ok:");
                            }
                        }
                    } finally {
                        TraceUtil.endTrace(traceWrapper);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(traceWrapper);
        }
    }

    /**
     * Downloads remark data from the server and merges it into the cache. There are no parameters
     * to validate and no cache check before the RPC.
     */
    @Override
    public void fetchUsersRemark(Callback<List<User>> callback) {
        TraceWrapper traceWrapper = null;
        try {
            traceWrapper = TraceUtil.startTrace("[TAG] fetch Alias start");
            traceWrapper.info("[API] fetch Alias start");
            if (!IMUtils.isLogin(callback)) {
                return;
            }
            new IMTask<Void, List<User>>(callback, true, IMContext.getInstance().getExecutor()) {

                @Override
                public void onExecuteRpc(Void params, final Callback<List<User>> rpcHandler) {
                    TraceWrapper traceWrapper = null;
                    try {
                        traceWrapper = TraceUtil.startTrace("[TAG] fetch Alias onExecuteRpc");
                        traceWrapper.info("[API] fetch Alias onExecuteRpc");
                        IMModule.getInstance().getUserRpc().fetchUsersRemark(rpcHandler);
                    } finally {
                        TraceUtil.endTrace(traceWrapper);
                    }
                }

                @Override
                public IMTask<Void, List<User>>.RPCResult onAfterRpc(IMTask<Void, List<User>>.RPCResult rpcResult) {
                    TraceWrapper traceWrapper = null;
                    try {
                        traceWrapper = TraceUtil.startTrace("[TAG] fetch Alias onAfterRpc");
                        // The list handed back is whatever mergeUsersRemark returns, not the raw
                        // RPC list. The log line allows for that list being null.
                        if (rpcResult.mIsSuccess) {
                            //add to cache
                            rpcResult.mRpcResult = IMModule.getInstance().getUserCache().mergeUsersRemark(rpcResult.mRpcResult);

                            traceWrapper.info("[API] fetch Alias result:" + (rpcResult.mRpcResult == null ? 0 :
                                    rpcResult.mRpcResult.size()));
                        }
                    } finally {
                        TraceUtil.endTrace(traceWrapper);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceUtil.endTrace(traceWrapper);
        }
    }

    /**
     * Passes the map of openId to tag straight to UserConverter.updateUsers. Nothing is validated,
     * no login check is made, and no task is started here.
     */
    @Override
    public void updateUsers(Map<Long, Long> mapOpenIdAndTag) {
        UserConverter.updateUsers(mapOpenIdAndTag);
    }

    // ============= Add/Remove User Listener ===================

    @Override
    public void addUserListener(UserListener listener) {
        // Registration is held by UserNotifier, not by this instance, so listeners outlive any
        // particular service reference.
        UserNotifier.addListener(listener);
    }

    @Override
    public void removeUserListener(UserListener listener) {
        UserNotifier.removeListener(listener);
    }

    /**
     * Responds to a sync onTooLong2 event by acknowledging it and then refetching every remark
     * through the registered UserService. The outcome is only logged and counted as a
     * SyncAll/Remark success or failure.
     */
    public static class UserRemarkSyncListener implements SyncEventListener {
        @Override
        public void onTooLong2(SyncAck ack) {
            // The ack is sent before the fetch starts, so it neither waits for nor depends on the
            // fetch result.
            ack.success();
            // Looked up through IMEngine rather than getInstance, so the fetch goes to whichever
            // implementation is registered for UserService.
            UserService userService = IMEngine.getIMService(UserService.class);
            userService.fetchUsersRemark(new Callback<List<User>>() {
                @Override
                public void onSuccess(List<User> data) {
                    TraceUtil.logInfo("[PUSH] SyncEvent", "fetch suc in too long2");
                    StatisticsTools.commitRateSuccess("SyncAll", "Remark");
                }

                @Override
                public void onException(String code, String reason) {
                    TraceUtil.logError("[PUSH] SyncEvent", "fetch fail in too long2");
                    StatisticsTools.commitRateFailure("SyncAll", "Remark", code, "");
                }

                // Progress reports from the fetch are ignored.
                @Override
                public void onProgress(List<User> data, int progress) {

                }
            });
        }
    }
}
