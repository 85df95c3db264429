/*
 * Supplies the Wukong-specific settings and callbacks that the protocol Extension base class asks
 * for: request parameters, cached and auth headers, the URIs exempt from auth, and reactions to
 * token and heartbeat events. Most values are pulled fresh on each call from the AuthService
 * singleton, SyncService, CloudSettingStore and WKManager. The extension itself keeps only three
 * things: the context, a trace token read once from manifest metadata at construction, and a
 * lazily cached SDK version. Token callbacks act only when AuthService already has an access
 * token.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.util.Log;

import com.alibaba.wukong.WKConstants;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.settings.CloudSetting;
import com.alibaba.wukong.sync.SyncService;
import com.alibaba.wukong.utils.AndroidTools;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.protocol.Config;
import com.selrovel.protocol.android.DeviceListener;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.TokenListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthExtension extends Extension {
    private String mVersion;
    private String traceToken;
    protected Context mContext;

    public AuthExtension(Context context) {
        mContext = context;
        initData();
    }

    private void initData() {
        try {
            // Reads the manifest meta-data key once; any exception is printed and swallowed,
            // leaving traceToken null for the life of this instance.
            this.traceToken = AndroidTools.getMetaData(this.mContext, "wk.traceToken");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getAppKey() {
        return InnerWKManager.getAppKey(this.mContext);
    }

    protected String getTraceToken() {
        return this.traceToken;
    }

    /**
     * Synchronized so concurrent header builders share one cached value; a null result is not
     * cached, so the lookup repeats on the next call.
     */
    private synchronized String getVersion() {
        if (this.mVersion == null) {
            this.mVersion = InnerWKManager.getWKVer();
        }
        return this.mVersion;
    }

    @Override
    final protected Map<String, String> vipParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ver", getVersion());
        params.put("appkey", getAppKey());

        // Only fill this param when not online
        WKConstants.Environment env = InnerWKManager.getEnvironment();
        if (env != WKConstants.Environment.ONLINE) {
            params.put("env", env.getValue());
        }

        // A missing AuthInfo or an open id of 0 leaves Config._UID untouched; otherwise it becomes
        // openId@domain, e.g. 1001 in domain "x" gives "1001@x". The UID goes to the static Config
        // field, not into the returned map.
        AuthInfo authInfo = AuthService.getInstance().latestAuthInfo();
        long openId = authInfo == null ? 0 : authInfo.getOpenId();
        if (openId != 0) {
            Config._UID = openId + "@" + authInfo.getDomain();
        }

        return params;
    }

    @Override
    public final String vhost() {
        return "WK";
    }

    @Override
    public final Map<String, String> cacheHeaders() {
        // Built fresh on each call, so token, device id and setting version reflect the current
        // AuthService and CloudSettingStore state; before AuthService init the token and did
        // values are null.
        Map<String, String> cacheHeaders = new HashMap<String, String>();
        cacheHeaders.put("token", AuthService.getInstance().getAccessToken());
        cacheHeaders.put("ua", InnerWKManager.getUserAgent(this.mContext));
        cacheHeaders.put("did", AuthService.getInstance().getDeviceId());
        cacheHeaders.put("app-key", getAppKey());
        cacheHeaders.put("trace", Utils.utf8Encode(getTraceToken()));
        cacheHeaders.put("wv", this.getVersion());
        // Concatenating with an empty string turns the version into text, e.g. 3 becomes "3".
        cacheHeaders.put("set-ver", "" + CloudSettingStore.getInstance().getVersion());
        return cacheHeaders;
    }

    @Override
    public final Map<String, String> authHeaders() {
        Map<String, String> authHeaders = new HashMap<String, String>();

        SyncPoint s = SyncService.getInstance().getSyncInfo();
        if (s != null) {
            // Fields are joined with one comma and two semicolons: pts,highPts;seq;timestamp. With
            // no sync info, no "sync" header is sent.
            String syncInfo = s.pts + "," + s.highPts + ";" + s.seq + ";" + s.timestamp;
            TraceUtils.infoOnce("[TAG] Auth header", "[Auth] syncInfo " + syncInfo, "auth");
            Log.v("WKAuthLog", "syncInfo " + syncInfo);
            authHeaders.put("sync", syncInfo);
        }

        return authHeaders;
    }

    @Override
    public final List<String> noAuthUris() {
        // Returns a new fixed-size list on each call; the login, SMS login and refresh-token
        // endpoints named here are the ones excluded from auth.
        return Arrays.asList(new String[] {
                "/r/OAuthI/refreshToken",
                "/r/OAuthI/login",
                "/r/OAuthI/sendLoginSms",
                "/r/OAuthI/alogin"
        });
    }

    @Override
    public final void tokenRequired() {
        // With no access token, because the user is not logged in or AuthService is not
        // initialized, nothing is subscribed.
        String accessToken = AuthService.getInstance().getAccessToken();
        if (accessToken != null) {
            AuthService.getInstance().subscribe(accessToken);
        }
    }

    @Override
    public final void tokenInvalid() {
        // A refresh is attempted only when an old token exists; without one the invalid signal is
        // ignored.
        String accessToken = AuthService.getInstance().getAccessToken();
        if (accessToken != null) {
            AuthService.getInstance().refreshToken();
        }
    }

    @Override
    public final void tokenAuthResult(TokenListener.AuthResult result) {
    }

    @Override
    public final String authUri() {
        return "/reg";
    }

    final public String appSecret() {
        // Null until a DeviceInfo is set through the deprecated AuthService.setDeviceInfo.
        DeviceInfo deviceInfo = AuthService.getInstance().getDeviceInfo();
        return deviceInfo == null ? null : deviceInfo.getAppSecret();
    }

    @Override
    public final void deviceAuthResult(DeviceListener.DeviceAuthResult result) {
    }

    @Override
    public int heartbeatMode() {
        // A cloud setting wk_lwp/heartbeat with a non-null value overrides the base class mode
        // after parsing with Utils.toInt; otherwise the base default applies.
        CloudSetting cloudHeartbeat = CloudSettingStore.getInstance().get("wk_lwp", "heartbeat");
        if (cloudHeartbeat != null && cloudHeartbeat.getValue() != null) {
            return Utils.toInt(cloudHeartbeat.getValue());
        }
        return super.heartbeatMode();
    }

    @Override
    public void onHeartBeat() {
        // Each heartbeat is recorded first, then sync is resumed through ConnectionStatus.
        ConnectionStatus.getInstance().recordHeartbeat();
        ConnectionStatus.getInstance().resumeSync();
    }

    /**
     * Wraps WKManager.getWKVersion for getVersion; the app key, environment and user agent lookups
     * above are also called through this subclass.
     */
    static class InnerWKManager extends WKManager {
        protected static String getWKVer() {
            return WKManager.getWKVersion();
        }
    }
}
