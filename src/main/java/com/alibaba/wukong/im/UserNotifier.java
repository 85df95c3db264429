/*
 * Static fan-out of user events to registered UserListeners. Each public entry point turns its
 * input into a list, using single for one user, and calls post. post hops to the UI thread and
 * calls the listener method matching the event on each listener. The list is copy-on-write, so the
 * UI-thread loop iterates a snapshot while other threads add or remove listeners.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.CallbackUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the UserListeners about added and changed users and changed remarks, on the UI thread.
 */
public class UserNotifier {

    /**
     * Private event codes used only to pick the listener method inside post.
     */
    private static final int ADDED = 0;
    private static final int CHANGED = 1;
    private static final int REMARK_CHANGED = 2;

    private static final List<UserListener> sListeners = new CopyOnWriteArrayList<UserListener>();

    /**
     * Null is ignored. Duplicates are not checked, so a listener added twice is called twice per
     * event, and one remove drops only one copy.
     */
    public static synchronized void addListener(UserListener listener) {
        if (listener != null) {
            sListeners.add(listener);
        }
    }

    public static synchronized void removeListener(UserListener listener) {
        if (listener != null) {
            sListeners.remove(listener);
        }
    }

    public static void notifyAdded(User user) {
        onAdded(single(user));
    }

    public static void notifyChanged(User user) {
        onChanged(single(user));
    }

    public static void notifyRemarkChanged(User user) {
        notifyRemarksChanged(single(user));
    }

    public static void onAdded(List<User> users) {
        post(users, ADDED);
    }

    public static void onChanged(List<User> users) {
        post(users, CHANGED);
    }

    public static void notifyRemarksChanged(List<User> users) {
        post(users, REMARK_CHANGED);
    }

    private static void post(final List<User> users, final int event) {
        // A null list is dropped, and single(null) also gives null. Nothing is posted if no
        // listener is registered at call time. An empty list is still delivered.
        if (users == null || sListeners.size() == 0) {
            return;
        }
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is read when the Runnable runs, not when post was called, so listeners
                // added or removed in between are included or skipped.
                for (UserListener listener : sListeners) {
                    // ADDED and CHANGED are tested explicitly; any other code, here
                    // REMARK_CHANGED, goes to onRemarkChanged.
                    if (event == ADDED) {
                        listener.onAdded(users);
                    } else if (event == CHANGED) {
                        listener.onChanged(users);
                    } else {
                        listener.onRemarkChanged(users);
                    }
                }
            }
        });
    }

    /**
     * Wraps one user in a fresh one-element ArrayList, or gives null so that post skips the event.
     */
    private static List<User> single(User user) {
        if (user == null) {
            return null;
        }
        List<User> users = new ArrayList<User>();
        users.add(user);
        return users;
    }
}
