/*
 * Keeps the current user and token pair in volatile fields, which are set by one of three paths: a
 * server login reply through LoginHandler, a refresh reply, or a saved snapshot read back in
 * autoLogin. Each server reply is turned into an AuthInfo, written to memory and to a JSON
 * snapshot, and then the long connection is asked to re-authenticate. clear empties memory and
 * blanks the snapshot. Results and errors for the caller go through CallbackUtils, so they reach
 * the callback on the main thread.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.base.RPCRequestHandler;
import com.alibaba.wukong.idl.auth.client.OAuthIService;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.idl.coldBoot.models.ColdBootTokenModel;
import com.alibaba.wukong.im.ColdBootRpc;
import com.alibaba.wukong.utils.PrefsTools;
import com.selrovel.idl.client.ServiceFactory;
import com.selrovel.protocol.LwpEngine;
import com.selrovel.protocol.LwpManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录状态的提供者: 签名/token/账号/短信登录, token 刷新, 自动登录, 登出, 踢设备。
 * 登录信息按 openId 存在 PrefsTools 里; 登录、登出、被踢时发出本地广播, 并让长连接重新认证。
 */
public class AuthProvider {
    private static final String TAG = "WKAuthLog";

    public static final String ACTION_LOGIN = "com.alibaba.wukong.auth.LOGIN";
    public static final String ACTION_LOGOUT = "com.alibaba.wukong.auth.LOGOUT";
    public static final String ACTION_KICKOUT = "com.alibaba.wukong.auth.KICKOUT";
    public static final String EXTRA_REASON = "reason";

    /**
     * Holds the openId of the most recent saved login; clear writes 0 here.
     */
    private static final String KEY_LAST_UID = "wk_auth_uid";
    /**
     * The full key appends the openId, e.g. openId 42 is stored under wk_auth_42.
     */
    private static final String KEY_AUTH = "wk_auth_";

    private final Context mContext;
    /**
     * Volatile so readers see writes without locking; onLogin, clear and restore change the three
     * fields together while holding this object's lock.
     */
    private volatile AuthInfo mAuthInfo;
    private volatile String mAccessToken;
    private volatile String mRefreshToken;

    public AuthProvider(Context context) {
        mContext = context;
    }

    /**
     * 签名登录
     */
    public void login(ALoginParam param, Callback<AuthInfo> callback) {
        if (param == null) {
            // Error codes: 100001 for missing or empty parameters, 100002 when no user is logged
            // in.
            CallbackUtils.onException(callback, "100001", "PARAMETER_ERR alogin param is null");
            return;
        }
        // The signed fields are copied into the cold-boot alogin request, with the app key read
        // from the context and openId sent as a decimal string.
        ColdBootTokenModel model = new ColdBootTokenModel();
        model.domain = param.domain;
        model.appKey = WKManager.getAppKey(mContext);
        model.openId = String.valueOf(param.openId);
        model.signature = param.signature;
        model.timestamp = param.timestamp;
        model.nonce = param.nonce;
        // newLogin is true here, so a successful reply broadcasts LOGIN.
        new ColdBootRpc().alogin(model, new LoginHandler(callback, true));
    }

    /**
     * token 登录: 用 refresh token 换一组新的 token
     */
    public void login(TokenParam param, Callback<AuthInfo> callback) {
        if (param == null || TextUtils.isEmpty(param.token)) {
            CallbackUtils.onException(callback, "100001", "PARAMETER_ERR token is empty");
            return;
        }
        // The caller's token is sent as a refresh token, and the reply replaces both tokens and
        // the user just like a first login.
        ServiceFactory.get(OAuthIService.class).refreshToken(param.token, new LoginHandler(callback, true));
    }

    /**
     * 刷新 token (长连接认为 token 无效时)
     */
    public void refreshToken(final Callback<Void> callback) {
        // Read once into a local so a concurrent clear cannot null it between the check and the
        // call.
        String refreshToken = mRefreshToken;
        if (refreshToken == null) {
            CallbackUtils.onException(callback, "100002", "NOT_LOGIN");
            return;
        }
        ServiceFactory.get(OAuthIService.class).refreshToken(refreshToken,
                new RPCRequestHandler<OAuthModel, Void>(mainThread(callback)) {
                    @Override
                    public Void convertDo(OAuthModel model) {
                        // newLogin false: the user and tokens are replaced and saved and the
                        // connection re-authenticates, but LOGIN is not broadcast, and the
                        // callback receives null.
                        onLogin(model, false);
                        return null;
                    }
                });
    }

    @Deprecated
    public void login(LoginParam param, Callback<AuthInfo> callback) {
        // A null param becomes a null account and password, which accountLogin rejects with
        // 100001.
        accountLogin(param == null ? null : param.account, param == null ? null : param.password, false, callback);
    }

    @Deprecated
    public void login(AuthParam param, boolean register, Callback<AuthInfo> callback) {
        accountLogin(param == null ? null : param.account, param == null ? null : param.password, register, callback);
    }

    @Deprecated
    public void sendLoginSms(SmsParam param, Callback<Void> callback) {
        if (param == null || TextUtils.isEmpty(param.mobile)) {
            CallbackUtils.onException(callback, "100001", "PARAMETER_ERR mobile is empty");
            return;
        }
        ServiceFactory.get(OAuthIService.class).sendLoginSms(param.mobile,
                new RPCRequestHandler<Void, Void>(mainThread(callback)) {
                    @Override
                    public Void convertDo(Void v) {
                        return null;
                    }
                });
    }

    @Deprecated
    public void loginBySms(SmsParam param, Callback<AuthInfo> callback) {
        // The SMS code is passed as the secret of the ordinary account login.
        accountLogin(param == null ? null : param.mobile, param == null ? null : param.code, false, callback);
    }

    private void accountLogin(String account, String secret, boolean register, Callback<AuthInfo> callback) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(secret)) {
            CallbackUtils.onException(callback, "100001", "PARAMETER_ERR account or password is empty");
            return;
        }
        // register is passed through unchanged, and the reply goes through the same LoginHandler
        // as every other login.
        ServiceFactory.get(OAuthIService.class).login(account, secret, register, new LoginHandler(callback, true));
    }

    /**
     * 踢掉同一账号的另一台设备
     */
    public void kickout(int deviceType, String deviceId, Callback<Void> callback) {
        // Checked only locally: both a user and an access token must be present.
        if (!isLogin()) {
            CallbackUtils.onException(callback, "100002", "NOT_LOGIN");
            return;
        }
        ServiceFactory.get(OAuthIService.class).kickout(deviceType, deviceId,
                new RPCRequestHandler<Void, Void>(mainThread(callback)) {
                    @Override
                    public Void convertDo(Void v) {
                        return null;
                    }
                });
    }

    /**
     * 恢复 uid 上次保存的登录
     */
    public void autoLogin(long uid) {
        // restore returns false when nothing is saved for uid or the JSON cannot be parsed, and in
        // both cases it leaves the fields as they were.
        if (restore(uid)) {
            // The connection re-authenticates before the broadcast, so LOGIN receivers already see
            // the restored user and tokens.
            reauth();
            broadcast(ACTION_LOGIN, null);
        } else {
            Log.w(TAG, "auto login: no saved login of " + uid);
        }
    }

    /**
     * 登出
     *
     * @param broadcast whether to send the LOGOUT broadcast
     */
    public void logout(boolean broadcast) {
        // clear and reauth run whether or not anyone was logged in; only the broadcast depends on
        // wasLogin.
        boolean wasLogin = clear();
        reauth();
        if (broadcast && wasLogin) {
            broadcast(ACTION_LOGOUT, null);
        }
    }

    /**
     * 被服务端踢下线 (/push/kickout)
     */
    void onKickout(String reason) {
        Log.w(TAG, "kicked out: " + reason);
        // Unlike logout, this path does not call reauth. Nothing is broadcast when no user was
        // logged in, so a repeated kickout push broadcasts KICKOUT only once.
        if (clear()) {
            broadcast(ACTION_KICKOUT, reason);
        }
    }

    public boolean isLogin() {
        // Both fields must be set, so a restored snapshot that has no accessToken leaves a user
        // present but still reports not logged in.
        return mAuthInfo != null && mAccessToken != null;
    }

    public AuthInfo latestAuthInfo() {
        return mAuthInfo;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getDeviceId() {
        // A non-empty extended id set on AuthService takes precedence; otherwise the generated id
        // is used, which stays null until DeviceIdentity.init has run.
        String deviceId = AuthService.getInstance().mExtendDeviceId;
        return TextUtils.isEmpty(deviceId) ? DeviceIdentity.getInstance().getDeviceId() : deviceId;
    }

    /**
     * 长连接要求 token 时, 用已有的 token 重新认证
     */
    public void subscribe(String accessToken) {
        // Only a token equal to the current one triggers reauth; a null or different token is
        // ignored.
        if (accessToken != null && accessToken.equals(mAccessToken)) {
            reauth();
        }
    }

    public void setNickname(String nickname) {
        // Copied into a local so a concurrent clear cannot null the field mid-update; the new
        // nickname is only written to PrefsTools.
        AuthInfo info = mAuthInfo;
        if (info != null) {
            info.mNickname = nickname;
            save(info);
        }
    }

    private AuthInfo onLogin(OAuthModel model, boolean newLogin) {
        AuthInfo info = new AuthInfo();
        // A missing openId or status in the reply becomes 0.
        info.mOpenId = model.openId == null ? 0 : model.openId;
        info.mDomain = model.domain;
        info.mNickname = model.nickname;
        info.mStatus = model.status == null ? 0 : model.status;
        info.mMobile = model.mobile;
        // The tokens are written before save because the snapshot copies mAccessToken and
        // mRefreshToken. Holding the lock keeps clear or restore from interleaving with these
        // writes.
        synchronized (this) {
            mAccessToken = model.accessToken;
            mRefreshToken = model.refreshToken;
            mAuthInfo = info;
            save(info);
        }
        Log.d(TAG, "login " + info.mOpenId + "@" + info.mDomain);
        // Runs after the lock is released and after the new token is stored, so the connection
        // re-authenticates with that token.
        reauth();
        if (newLogin) {
            broadcast(ACTION_LOGIN, null);
        }
        return info;
    }

    /**
     * @return whether somebody was logged in
     */
    private synchronized boolean clear() {
        AuthInfo info = mAuthInfo;
        mAuthInfo = null;
        mAccessToken = null;
        mRefreshToken = null;
        // The last-user id is reset even when nobody was logged in. The user's snapshot is set to
        // an empty string rather than removed, and restore treats an empty string as nothing
        // saved.
        PrefsTools.getInstance().setLong(KEY_LAST_UID, 0);
        if (info != null) {
            PrefsTools.getInstance().setString(KEY_AUTH + info.mOpenId, "");
        }
        return info != null;
    }

    /**
     * Also records this user as the last one, through KEY_LAST_UID.
     */
    private void save(AuthInfo info) {
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put removes a key whose value is null, so null fields are simply absent
            // from the snapshot and read back as null through optString.
            json.put("openId", info.mOpenId);
            json.put("domain", info.mDomain);
            json.put("nickname", info.mNickname);
            json.put("status", info.mStatus);
            json.put("mobile", info.mMobile);
            json.put("accessToken", mAccessToken);
            json.put("refreshToken", mRefreshToken);
            PrefsTools.getInstance().setString(KEY_AUTH + info.mOpenId, json.toString());
            PrefsTools.getInstance().setLong(KEY_LAST_UID, info.mOpenId);
        } catch (JSONException e) {
            Log.e(TAG, "save auth info error", e);
        }
    }

    private synchronized boolean restore(long uid) {
        String saved = PrefsTools.getInstance().getString(KEY_AUTH + uid, "");
        if (TextUtils.isEmpty(saved)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(saved);
            AuthInfo info = new AuthInfo();
            // openId is required, so its absence throws and restore returns false before any field
            // changes. The other fields fall back to null or 0.
            info.mOpenId = json.getLong("openId");
            info.mDomain = json.optString("domain", null);
            info.mNickname = json.optString("nickname", null);
            info.mStatus = json.optInt("status");
            info.mMobile = json.optString("mobile", null);
            mAccessToken = json.optString("accessToken", null);
            mRefreshToken = json.optString("refreshToken", null);
            mAuthInfo = info;
            // A successful restore makes uid the last user again, replacing any 0 written by
            // clear.
            PrefsTools.getInstance().setLong(KEY_LAST_UID, uid);
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "restore auth info error", e);
            return false;
        }
    }

    /**
     * 让长连接用当前的 token 重新认证
     */
    private void reauth() {
        // With no engine there is no connection to re-authenticate, so the call is skipped.
        LwpEngine engine = LwpManager.getInstance().getEngine();
        if (engine != null) {
            engine.reauth();
        }
    }

    private void broadcast(String action, String reason) {
        Intent intent = new Intent(action);
        if (reason != null) {
            intent.putExtra(EXTRA_REASON, reason);
        }
        // A local broadcast reaches only receivers registered within this app process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Hands the result to the callback on the main thread.
     */
    private static <T> Callback<T> mainThread(final Callback<T> callback) {
        // onProgress is dropped. The other two calls go through CallbackUtils, so they are posted
        // to the main thread and skipped when the callback is null.
        return new Callback<T>() {
            @Override
            public void onSuccess(T result) {
                CallbackUtils.onSuccess(callback, result);
            }

            @Override
            public void onException(String code, String reason) {
                CallbackUtils.onException(callback, code, reason);
            }

            @Override
            public void onProgress(T data, int progress) {
            }
        };
    }

    /**
     * The answer of a login: the user and the tokens, handed on as AuthInfo.
     */
    class LoginHandler extends RPCRequestHandler<OAuthModel, AuthInfo> {
        /**
         * Decides whether onLogin broadcasts LOGIN. As an inner class, LoginHandler calls onLogin
         * on the provider that created it.
         */
        private final boolean mNewLogin;

        LoginHandler(Callback<AuthInfo> callback, boolean newLogin) {
            // Wrapped so that both the login result and any error reach the caller on the main
            // thread.
            super(mainThread(callback));
            mNewLogin = newLogin;
        }

        @Override
        public AuthInfo convertDo(OAuthModel model) {
            return onLogin(model, mNewLogin);
        }
    }
}
