/*
 * Static registries of push listeners and command listeners. add ignores null and duplicates, and
 * the copy-on-write lists let handlers iterate while other threads add or remove listeners without
 * locking.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.push.CommandListener;
import com.alibaba.wukong.push.WKPushListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 业务推送和命令推送的监听者
 */
public class PushListeners {
    /**
     * Package-private so the push handlers in this package can iterate these lists directly.
     */
    static final List<WKPushListener> sPushListeners = new CopyOnWriteArrayList<WKPushListener>();
    static final List<CommandListener> sCommandListeners = new CopyOnWriteArrayList<CommandListener>();

    public static void add(WKPushListener listener) {
        if (listener != null && !sPushListeners.contains(listener)) {
            sPushListeners.add(listener);
        }
    }

    /**
     * Removing a null or unregistered listener does nothing.
     */
    public static void remove(WKPushListener listener) {
        sPushListeners.remove(listener);
    }

    public static void add(CommandListener listener) {
        if (listener != null && !sCommandListeners.contains(listener)) {
            sCommandListeners.add(listener);
        }
    }

    public static void remove(CommandListener listener) {
        sCommandListeners.remove(listener);
    }
}
