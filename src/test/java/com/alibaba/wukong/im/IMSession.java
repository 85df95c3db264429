package com.alibaba.wukong.im;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.wukong.auth.WKSession;

/**
 * Test helper: the IM engine launched as the app does, one user logged in against the stand-in.
 */
public final class IMSession {

    private IMSession() {
    }

    /**
     * The others log in once first, so that the server knows them as users.
     */
    public static void start(Context context, long openId, long... others) throws Exception {
        launch(context);
        for (long other : others) {
            WKSession.login(other);
        }
        WKSession.login(openId);
    }

    /** The IM engine launched as the app does, against the stand-in; nobody logged in yet. */
    public static void launch(Context context) {
        WKSession.start(context);
        IMEngine.launch(context);
    }

    public static <T> T service(Class<T> clazz) {
        return IMEngine.getIMService(clazz);
    }

    public static Message text(String text) {
        return service(MessageBuilder.class).buildTextMessage(text);
    }

    /** A callback that keeps the result; its await() runs the main looper until it arrives. */
    public static <T> WKSession.Result<T> result() {
        return new WKSession.Result<T>();
    }

    /** The result's data once it arrives; fails the test unless the call succeeded. */
    public static <T> T await(WKSession.Result<T> result) throws Exception {
        T data = result.await();
        assertTrue(result.done);
        assertNull(result.code);
        return data;
    }
}
