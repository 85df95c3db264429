/*
 * Clears locally held IM data whenever the login state changes. Constructing the outer class
 * registers an inner receiver with the app-local broadcast manager for the login, kickout and
 * logout actions. Each matching broadcast resets the database, empties the message, conversation
 * and user caches, and resets the message read task.
 */
package com.alibaba.wukong.im.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.message.MessageReadTask;

/**
 * 登陆状态监听器 登陆状态变化时重置数据库并清空缓存
 */
public class AuthStatusReceiver {

    /**
     * Registration happens in the constructor, so an instance must exist before auth broadcasts
     * arrive. Each extra instance registers another receiver, and every one of them repeats the
     * reset on each broadcast.
     */
    public AuthStatusReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alibaba.wukong.auth.LOGIN");
        filter.addAction("com.alibaba.wukong.auth.KICKOUT");
        filter.addAction("com.alibaba.wukong.auth.LOGOUT");
        LocalBroadcastManager.getInstance(context).registerReceiver(new AuthReceiver(), filter);
    }

    class AuthReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alibaba.wukong.auth.LOGIN".equals(action)
                    || "com.alibaba.wukong.auth.LOGOUT".equals(action)
                    || "com.alibaba.wukong.auth.KICKOUT".equals(action)) {
                resetAndClean();
            }
        }

        private void resetAndClean() {
            TraceUtils.infoOnce("[TAG] Auth", "[Auth] auth change reset", "auth");
            IMContext.getInstance().resetDatabase();
            IMModule.getInstance().getMessageCache().clear();
            IMModule.getInstance().getConversationCache().clear();
            IMModule.getInstance().getUserCache().clear();
            MessageReadTask.getInstance().reset();
        }
    }
}
