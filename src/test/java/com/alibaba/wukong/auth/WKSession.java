package com.alibaba.wukong.auth;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.bee.DBManager;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKManager;
import com.selrovel.protocol.LwpManager;
import com.selrovel.protocol.android.LWP;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandIns;
import standin.app.AppServer;

/**
 * Test helper: the IM SDK started against the stand-in, login with the app server's signature,
 * waits that run the main looper.
 */
public final class WKSession {

    private WKSession() {
    }

    /**
     * Starts the SDK as the app does (AuthService.init once per JVM; the connection again for
     * every test, as other tests shut it down).
     */
    public static void start(Context context) {
        StandIns.start();
        DBManager.getInstance().init(context);
        AuthService.getInstance().init(context);
        if (LwpManager.getInstance().getEngine() == null) {
            LWP.initialize(context);
        }
    }

    public static void stop() {
        if (AuthService.getInstance().isLogin()) {
            AuthService.getInstance().logout();
        }
        LwpManager.getInstance().destroy();
        idle();
    }

    public static ALoginParam signed(long openId) {
        ALoginParam param = new ALoginParam();
        param.domain = "cover";
        param.openId = openId;
        param.nonce = "n" + System.nanoTime();
        param.timestamp = System.currentTimeMillis();
        param.signature = AppServer.signWukongAuth(param.domain, param.openId, param.nonce, param.timestamp);
        return param;
    }

    /**
     * Logs in and waits until the connection is authenticated with the new token.
     */
    public static AuthInfo login(long openId) throws Exception {
        Result<AuthInfo> result = new Result<AuthInfo>();
        AuthService.getInstance().login(signed(openId), result);
        AuthInfo info = result.await();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WKManager.isConnected();
            }
        });
        return info;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /**
     * Runs the main looper until the condition holds (30 s at most).
     */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1200; i++) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    public static class Result<T> implements Callback<T> {
        public volatile boolean done;
        public volatile T data;
        public volatile String code;
        public volatile String reason;

        @Override
        public void onSuccess(T result) {
            data = result;
            done = true;
        }

        @Override
        public void onException(String code, String reason) {
            this.code = code;
            this.reason = reason;
            done = true;
        }

        @Override
        public void onProgress(T data, int progress) {
        }

        public T await() throws Exception {
            WKSession.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done;
                }
            });
            return data;
        }
    }
}
