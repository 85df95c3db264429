/*
 * Supplies the default settings and callback hooks the LWP SDK reads from an app, and is meant to
 * be subclassed and overridden. Server addresses come from system properties, and the cluster name
 * comes from the app's manifest meta-data, read through the Context given to the constructor. The
 * other hooks return fixed defaults: empty maps, null, false, no-op callbacks, or values from
 * Config and PubKeys.
 */
package com.selrovel.protocol.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.http.DNS;
import com.selrovel.protocol.util.ContextUtil;
import com.selrovel.protocol.util.PubKeys;
import com.selrovel.protocol.util.StringUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * LWP SDK 扩展位
 *
 */
public abstract class Extension implements DeviceListener, HeartBeatListener, TokenListener {

    /**
     * Null when the no-argument constructor is used. getMetaData, and so vhost(), read the
     * manifest through this field.
     */
    private Context context;
    public final int SMART_HEARTBEAT = 1;//智能心跳
    public final int DEFAULT_HEARTBEAT = 0;//默认心跳

    //vip 服务地址
    public URI vipServerUri() {
        // vipParams() is called again for the null check, the empty check and the loop, so an
        // override should return the same entries each time.
        StringBuilder param = new StringBuilder();
        if (vipParams() != null && !vipParams().isEmpty()) {
            for (Map.Entry<String, String> entry : vipParams().entrySet()) {
                // A "uid" entry is skipped in any letter case, because the uid in the query always
                // comes from ContextUtil below.
                if (!"uid".equalsIgnoreCase(entry.getKey())) {
                    param.append(encodeParam(entry.getKey())).append("=").append(encodeParam(entry.getValue())).append("&");
                }
            }
        }
        String uid = ContextUtil.getUid();
        if(StringUtils.isNotEmpty(uid)) {
            // If encoding throws, the raw uid is kept. An empty uid is inserted without encoding.
            try{
                uid = URLEncoder.encode(uid, "UTF-8");
            }catch(Exception e){
            }
        }
        // Entries from vipParams() are appended URL-encoded after the fixed query, each followed by
        // "&". For example, {"a":"1"} with uid "u" ends in "uid=u&a=1&".
        // The host is read from the system property "lwp.vipServer", the code's host as default.
        return URI.create(String.format("%s/alfa?sdkver=%s&vhost=%s&dver=1&os=android&uid=%s&%s",
                System.getProperty("lwp.vipServer", "http://vip.service.example"), Config.SDK_VERSION, vhost() == null ? "" : vhost(), uid, param.toString()));
    }

    /**
     * Hook for extra query parameters on the VIP address. The default adds none.
     */
    protected Map<String, String> vipParams() {
        return Collections.emptyMap();
    }

    /**
     * Falls back to the unencoded text if UTF-8 encoding throws, so a key or value is never
     * dropped.
     */
    private static String encodeParam(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // From the system properties "lwp.fixedServer" and "lwp.defaultServer", null by default.
    public URI fixedServerURI() {
        String uri = System.getProperty("lwp.fixedServer");
        // URI.create throws IllegalArgumentException if the property holds text that is not a
        // valid URI.
        return uri == null ? null : URI.create(uri);
    }

    public URI defaultServerURI() {
        String uri = System.getProperty("lwp.defaultServer");
        return uri == null ? null : URI.create(uri);
    }

    @Override
    public String authUri() {
        return "/reg";
    }
    public Map<String, String> authHeaders() {
        return Collections.emptyMap();
    }

    /**
     * 用户所属集群，取自 meta-data lwp.vhost
     */
    public String vhost() {
        // Null when the key is absent or the package lookup fails.
        return getMetaData("lwp.vhost");
    }

    @Override
    public String token() {
        return null;
    }

    @Override
    public boolean deviceIsOpen() {
        return false;
    }

    @Override
    public void deviceTokenRequired() {
    }

    @Override
    public void deviceTokenInvalid() {
    }

    @Override
    public void deviceAuthResult(final DeviceAuthResult code) {
    }

    @Override
    public int heartbeatMode() {
        return Config.HEARTBEAT_MODE;
    }

    @Override
    public void onHeartBeat() {

    }

    public Map<String, byte[]> pubkeys() {
        return PubKeys.DEFAULT_KEYS;
    }

    public Map<String, String> cacheHeaders() {
        // The default is null rather than an empty map, and getDNSForHttp() below also defaults to
        // null.
        return null;
    }

    public DNS getDNSForHttp() {
        return null;
    }

    public Extension() {
    }

    public Extension(Context context) {
        this.context = context;
    }

    private String getMetaData(String key) {
        String value = null;
        try {
            // Looks up the app's own package entry. NameNotFoundException is swallowed and leaves
            // the value null.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = ai.metaData;
            value = b.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return value;
    }

    /**
     * 界面没有操作确认的rpc类型
     */
    public Map<String ,Integer> noAckRpcUri() {
        // Builds a new map on each call, so a caller can change the result without affecting later
        // calls.
        Map<String ,Integer> mapping = new HashMap<String, Integer>();
        mapping.put("/r/Typing/send",1);
        return mapping;
    }

    /**
     * 对于push需要直接回ack的
     */
    public Map<Integer,String> noAckPushUri() {
        // Also returns a fresh map per call, here keyed by an integer code instead of a URI.
        Map<Integer,String> mapping = new HashMap<Integer, String>();
        mapping.put(0x02,"/s/typing");
        return mapping;
    }
}
