/*
 * Holds the process-wide sync push listeners that SyncPushHandler notifies. They sit in a
 * copy-on-write list, so a push can iterate while listeners are added or removed.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.push.WKSyncPushListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 同步推送的监听者
 */
public class SyncPushListeners {
    static final List<WKSyncPushListener> sListeners = new CopyOnWriteArrayList<WKSyncPushListener>();

    public static void add(WKSyncPushListener listener) {
        // Null listeners are skipped, and a listener already in the list is not added again.
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void remove(WKSyncPushListener listener) {
        sListeners.remove(listener);
    }
}
