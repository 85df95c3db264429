/*
 * Singleton front door to authentication. One of the init methods must run first: it creates the
 * AuthProvider, sets up the LWP connection layer, subscribes the kickout push and initializes
 * device identity. After that, the public login, logout, kickout and token methods forward to the
 * AuthProvider. Methods guarded by checkInitialize throw IllegalStateException before init; the
 * getters and the package-private token helpers used by AuthExtension instead return null or 0, or
 * do nothing. The authProvider field doubles as the initialized flag, so only the first init call
 * takes effect.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.analytics.StatisticsTools;
import com.alibaba.wukong.utils.PrefsTools;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.ReceiveService;

public final class AuthService {

    private static final String VERSION_MODULE = "au";

    /**
     * Holds the context passed to init as given, while the provider and preferences receive its
     * application context.
     */
    public Context mContext;
    private AuthProvider authProvider;
    private DeviceInfo mDeviceInfo;
    /**
     * Set by setDeviceId only once init has run; a call made before init is dropped.
     */
    public String mExtendDeviceId;

    private AuthService() {
    }

    public static AuthService getInstance() {
        return InstanceHolder.sInstance;
    }

    /***
     * 初始化服务，使用默认的接收服务。
     * @param context 上下文
     */
    synchronized public void init(Context context) {
        // A non-null provider means some init variant already ran, so repeat calls by any of the
        // three variants are no-ops.
        if (authProvider == null) {
            doInit(context, true, null);
            Log.d("WKAuthLog", "init success.");
        }
    }

    /***
     * 初始化服务，不使用接收服务。
     * @param context context
     * @param extension 一些配置的extension
     */
    synchronized public void initWithoutService(Context context, Extension extension) {
        if (authProvider == null) {
            doInit(context, false, extension);
            Log.d("WKAuthLog", "init success without service.");
        }
    }

    /***
     * 使用自定义的接收服务进行初始化。
     *
     * @param context 上下文
     * @param receiveService 用户自定义的接收服务
     */
    synchronized public void init(Context context, Class<? extends ReceiveService> receiveService) {
        // Unlike doInit, this path skips Doraemon init, the "sy" version, the sync and command
        // push handlers, statistics registration and ConnectionStatus.init.
        if (authProvider == null) {
            mContext = context;
            WKManager.setVersion(VERSION_MODULE, 19);
            Context appContext = context.getApplicationContext();
            PrefsTools.getInstance().init(appContext);
            authProvider = new AuthProvider(appContext);

            LWP.initializeProcessor(context, receiveService);
            LWP.subscribe("/push/kickout", new KickoutPushHandler(authProvider));

            new WKPushHandler();

            DeviceIdentity.getInstance().init(appContext);
            Log.d("WKAuthLog", "init LWP success ");
        }
    }

    private void doInit(Context context, boolean initReceiveService, Extension extension) {
        mContext = context;
        try {
            // A Doraemon failure is only logged; init goes on with the remaining steps.
            Doraemon.init(context);
        } catch (Exception e) {
            Log.e("WKAuthLog", "[IM] Doraemon init error", e);
        }

        WKManager.setVersion(VERSION_MODULE, 19);
        WKManager.setVersion("sy", 0);
        // From here the application context is used for preferences, the provider, LWP and
        // DeviceIdentity; mContext above keeps the original.
        context = context.getApplicationContext();
        PrefsTools.getInstance().init(context);
        // Assigned before LWP setup, so if a later step throws, the provider stays set and further
        // init calls return without retrying.
        authProvider = new AuthProvider(context);
        // init(Context) passes true, selecting LWP's own receive service; initWithoutService
        // passes false and hands the caller's extension to LWP instead.
        if (initReceiveService) {
            LWP.initialize(context);
        } else {
            LWP.initializeWithoutService(context, extension);
        }
        LWP.subscribe("/push/kickout", new KickoutPushHandler(authProvider));
        initPush();
        initStatistics();
        ConnectionStatus.getInstance().init();

        DeviceIdentity.getInstance().init(context);
    }

    private void initPush() {
        // The three handlers are constructed here and no reference to them is kept.
        new WKPushHandler();
        new SyncPushHandler();
        new CommandPushHandler();
    }

    private void initStatistics() {
        StatisticsTools.register("Login", "totalTime");
        StatisticsTools.register("SyncHandle", "totalTime");
    }

    private void checkInitialize() {
        if (authProvider == null)
            throw new IllegalStateException("init should be invoked first!");
    }

    @Deprecated
    public void login(LoginParam loginParam, Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.login(loginParam, callback);
    }

    public void logout() {
        checkInitialize();
        authProvider.logout(true);
    }

    public boolean isLogin() {
        checkInitialize();
        return authProvider.isLogin();
    }

    public AuthInfo latestAuthInfo() {
        // Unlike the checkInitialize callers, this returns null before init;
        // AuthExtension.vipParams relies on that null to skip setting the UID.
        return authProvider == null ? null : authProvider.latestAuthInfo();
    }

    public long getOpenId() {
        AuthInfo authInfo = latestAuthInfo();
        // 0 means no logged-in user, matching the check in AuthExtension.vipParams.
        return authInfo == null ? 0 : authInfo.getOpenId();
    }

    public String getDomain() {
        AuthInfo authInfo = latestAuthInfo();
        return authInfo == null ? null : authInfo.getDomain();
    }

    public String getDeviceId() {
        return authProvider == null ? null : authProvider.getDeviceId();
    }

    public void setDeviceId(String deviceId) {
        if (authProvider != null) {
            mExtendDeviceId = deviceId;
        }
    }

    /**
     * AuthExtension reads this value for its token header and to decide whether tokenRequired and
     * tokenInvalid act.
     */
    String getAccessToken() {
        return authProvider == null ? null : authProvider.getAccessToken();
    }

    void subscribe(String accessToken) {
        if (authProvider != null) {
            authProvider.subscribe(accessToken);
        }
    }

    void refreshToken() {
        if (authProvider != null) {
            // Passes a null callback, so the outcome of a refresh triggered by
            // AuthExtension.tokenInvalid is not reported back here.
            authProvider.refreshToken(null);
        }
    }

    public void autoLogin(long uid) {
        checkInitialize();
        authProvider.autoLogin(uid);
    }

    @Deprecated
    public void register(AuthParam authParam, Callback<AuthInfo> callback) {
        checkInitialize();
        // register and the deprecated AuthParam login differ only in the boolean passed to the
        // provider: true here, false in login.
        authProvider.login(authParam, true, callback);
    }

    @Deprecated
    public void login(AuthParam authParam, Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.login(authParam, false, callback);
    }

    @Deprecated
    public void sendLoginSms(SmsParam smsParam, Callback<Void> callback) {
        checkInitialize();
        authProvider.sendLoginSms(smsParam, callback);
    }

    @Deprecated
    public void loginBySms(SmsParam smsParam, Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.loginBySms(smsParam, callback);
    }

    public void login(ALoginParam alogin, Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.login(alogin, callback);
    }

    public void setNickname(String nickname) {
        if (authProvider != null) {
            authProvider.setNickname(nickname);
        }
    }

    public void kickout(int deviceType, String deviceId, Callback<Void> listener) {
        checkInitialize();
        authProvider.kickout(deviceType, deviceId, listener);
    }

    public void login(TokenParam token, final Callback<AuthInfo> listener) {
        checkInitialize();
        authProvider.login(token, listener);
    }

    @Deprecated
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        // Not guarded by init; AuthExtension.appSecret reads this back and yields null until it is
        // set.
        mDeviceInfo = deviceInfo;
    }

    @Deprecated
    DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    static class InstanceHolder {
        /**
         * Created when InstanceHolder is first loaded, on the first getInstance call; class
         * initialization guarantees a single instance even when the first calls are concurrent.
         */
        public static AuthService sInstance = new AuthService();

        private InstanceHolder() {
        }
    }

}
