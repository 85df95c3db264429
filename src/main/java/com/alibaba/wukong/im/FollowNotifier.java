/*
 * Keeps one process-wide list of FollowListener objects and hands each batch of changed follows to
 * all of them on the UI thread through CallbackUtils.runOnUiThread.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.CallbackUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FollowNotifier {

    /**
     * CopyOnWriteArrayList lets the UI-thread loop iterate over a snapshot while add and remove
     * run on other threads.
     */
    private static final List<FollowListener> sListeners = new CopyOnWriteArrayList<FollowListener>();

    /**
     * Adding the same listener twice registers it twice, so it is called twice per change. Each
     * remove takes out one occurrence.
     */
    public static synchronized void addListener(FollowListener listener) {
        if (listener != null) {
            sListeners.add(listener);
        }
    }

    public static synchronized void removeListener(FollowListener listener) {
        if (listener != null) {
            sListeners.remove(listener);
        }
    }

    public static void onChanged(final List<Follow> follows) {
        // The list is read again when the runnable runs, so a listener added after this check but
        // before dispatch is still called.
        if (follows == null || sListeners.size() == 0) {
            return;
        }
        CallbackUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (FollowListener listener : sListeners) {
                    listener.onChanged(follows);
                }
            }
        });
    }
}
