/*
 * Delivers message added, removed and changed events to a process-wide set of listeners, posting
 * each dispatch through CallbackUtils.runOnUiThread. A single message is wrapped in a one-element
 * list, so listeners always receive lists. A null message or a null or empty list produces no
 * callback. The listener list is copy-on-write, so a dispatch iterates over a snapshot and is
 * unaffected by registrations made during it.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageEventPoster {

    /**
     * Duplicates are allowed, so a listener registered twice is called twice per event.
     * Unregistering removes one occurrence.
     */
    private static final List<MessageListener> mMessageListeners = new CopyOnWriteArrayList<MessageListener>();

    /**
     * Holds only static members and is not meant to be instantiated.
     */
    private MessageEventPoster() {
    }

    public synchronized static void registerListener(MessageListener listener) {
        if (listener != null) {
            mMessageListeners.add(listener);
        }
    }

    public synchronized static void unregisterListener(MessageListener listener) {
        if (listener != null) {
            mMessageListeners.remove(listener);
        }
    }

    /**
     * Single-message additions are always reported as NORMAL data.
     */
    public static void onAdded(final Message msg) {
        if (msg != null) {
            final ArrayList<Message> list = wrapToList(msg);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (MessageListener l : mMessageListeners) {
                        l.onAdded(list, MessageListener.DataType.NORMAL);
                    }
                }

            });
        }
    }

    public static void onAdded(final ArrayList<Message> list) {
        onAdded(list, MessageListener.DataType.NORMAL);
    }

    /**
     * The caller's list is handed to the listeners as is and is read later on the UI thread, so
     * the caller should not modify it after this call.
     */
    public static void onAdded(final ArrayList<Message> list, final MessageListener.DataType type) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (MessageListener l : mMessageListeners) {
                        l.onAdded(list, type);
                    }
                }

            });
        }
    }

    /**
     * Wraps the message so listeners receive a one-element list.
     */
    public static void onRemoved(final Message msg) {
        if (msg != null) {
            final ArrayList<Message> list = wrapToList(msg);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (MessageListener l : mMessageListeners) {
                        l.onRemoved(list);
                    }
                }

            });
        }
    }

    public static void onRemoved(final ArrayList<Message> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (MessageListener l : mMessageListeners) {
                        l.onRemoved(list);
                    }
                }

            });
        }
    }

    public static void onChanged(final Message msg) {
        if (msg != null) {
            final ArrayList<Message> list = wrapToList(msg);
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (MessageListener l : mMessageListeners) {
                        l.onChanged(list);
                    }
                }

            });
        }
    }

    public static void onChanged(final ArrayList<Message> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (MessageListener l : mMessageListeners) {
                        l.onChanged(list);
                    }
                }

            });
        }
    }

     /**
      * Builds a new list per event, so listeners of different events never share a list.
      */
     private static ArrayList<Message> wrapToList(Message msg) {
            ArrayList<Message> list = new ArrayList<Message>();
            list.add(msg);
            return list;
     }
}
