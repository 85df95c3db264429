/*
 * Static fan-out of device status and IM status events to registered listeners. Only listeners
 * that also implement StatusNotifyListener are kept; any other listener is accepted and silently
 * dropped. Each event is handed to CallbackUtils.runOnUiThread, and the posted runnable loops over
 * the listeners present when it runs.
 */
package com.alibaba.wukong.im.base;

import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.DeviceStatus;
import com.alibaba.wukong.im.IMListener;
import com.alibaba.wukong.im.IMStatus;
import com.alibaba.wukong.im.StatusNotifyListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventPoster {

    /**
     * The copy-on-write list lets dispatch iterate while listeners register or unregister.
     * Duplicates are allowed, so a listener added twice hears each event twice and needs two
     * removals.
     */
    private static final List<StatusNotifyListener> mStatusListeners = new CopyOnWriteArrayList<StatusNotifyListener>();

    private EventPoster() {
    }

    public synchronized static void registerIMListener(IMListener listener) {
        if (listener != null && listener instanceof StatusNotifyListener) {
            mStatusListeners.add((StatusNotifyListener) listener);
        }
    }

    public synchronized static void unregisterIMListener(IMListener listener) {
        if (listener != null && listener instanceof StatusNotifyListener) {
            mStatusListeners.remove(listener);
        }
    }

    public static void onDeviceStatusReceived(final List<DeviceStatus> list) {
        // Null or empty lists are not delivered.
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (StatusNotifyListener listener : mStatusListeners) {
                        listener.onDeviceStatusReceived(list);
                    }
                }
            });
        }
    }

    public static void onStatusChanged(final IMStatus status) {
        // A null status is dropped.
        if (status != null) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (StatusNotifyListener listener : mStatusListeners) {
                        listener.onStatusChanged(status);
                    }
                }
            });
        }
    }
}
