/*
 * Reports push-message acknowledgements to the sender's callback, logging and tracing each
 * outcome; a success is turned into a "not login" failure when no user is logged in.
 */
package com.alibaba.wukong.base;

import android.util.Log;

import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.auth.AuthService;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class AckUtils {
    public static void ackSuccess(ReceiverMessageHandler.AckCallback ack) {
        if (ack != null) {
            // isLogin throws IllegalStateException if AuthService was never initialized; a null
            // ack returns before this check and logs nothing.
            if (AuthService.getInstance().isLogin()) {
                Log.v("WKLog", "ack succ");
                TraceUtils.infoOnce(
                        "[TAG] WK ack",
                        "[Auth] ack succ",
                        "base"
                );
                ack.success();
            } else {
                Log.w("WKLog", "ack fail, not login");
                TraceUtils.errorOnce(
                        "[TAG] WK ack",
                        "[Auth] ack fail not login",
                        "base"
                );
                ack.failed("not login");
            }
        }
    }

    public static void ackFailed(ReceiverMessageHandler.AckCallback ack, String message) {
        Log.w("WKLog", "ack fail");
        TraceUtils.errorOnce(
                "[TAG] WK ack",
                "[Auth] ack fail " + message,
                "base"
        );
        // Logging and tracing happen even for a null ack; only the callback is skipped.
        if (ack != null) {
            ack.failed(message);
        }
    }
}
