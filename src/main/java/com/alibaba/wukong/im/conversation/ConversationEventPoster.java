/*
 * Static event hub that sends conversation events to registered listeners on the UI thread. Two
 * copy-on-write registries hold the listeners: one for conversations being added or removed, and
 * one for per-attribute changes and typing notices. Each post method drops null (or null/empty
 * list) input and wraps a single conversation into a one-element list. It then schedules a
 * Runnable through CallbackUtils.runOnUiThread, which walks the matching registry when it runs.
 * Typing events look up their conversations in the IMModule cache inside that Runnable, so lookup
 * and dispatch both happen on the UI thread.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.idl.typing.models.DeliveryTypingModel;
import com.alibaba.wukong.idl.typing.models.TypingModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.ConversationListener;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds only static state, so every listener registered here is shared process-wide and stays
 * registered until it is explicitly unregistered.
 */
public class ConversationEventPoster {

    /**
     * Receives attribute-change callbacks and typing events. CopyOnWriteArrayList lets the
     * UI-thread dispatch loops iterate a snapshot while other threads register or unregister, with
     * no ConcurrentModificationException. Duplicates are kept: a listener added twice is called
     * twice per event.
     */
    private static final List<ConversationChangeListener> mConvChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * Receives onAdded and onRemoved callbacks; same copy-on-write and duplicate rules as the
     * change-listener list.
     */
    private static final List<ConversationListener> mConvListeners = new CopyOnWriteArrayList<>();

    /**
     * Private so that no instance is created; every member is used statically.
     */
    private ConversationEventPoster() {

    }

    /**
     * A null listener is ignored silently. There is no duplicate check, so repeated registration
     * leads to repeated callbacks.
     */
    public static void registerConversationChangeListener(ConversationChangeListener listener) {
        if (listener != null) {
            mConvChangeListeners.add(listener);
        }
    }

    /**
     * Removes one matching occurrence by equals. An unknown or null listener is a no-op, so a
     * listener registered twice needs two calls to stop all callbacks.
     */
    public static void unregisterConversationChangeListener(ConversationChangeListener listener) {
        if (listener != null) {
            mConvChangeListeners.remove(listener);
        }
    }

    /**
     * Synchronized on the class, unlike the change-listener methods. The list is already
     * thread-safe, so the lock only serialises these two methods against each other.
     */
    public static synchronized void registerConversationListener(ConversationListener listener) {
        if (listener != null) {
            mConvListeners.add(listener);
        }
    }

    public static synchronized void unregisterConversationListener(ConversationListener listener) {
        if (listener != null) {
            mConvListeners.remove(listener);
        }
    }

    /**
     * A null conversation posts nothing. Otherwise listeners get a one-element list, so they
     * always handle a list whether the source was single or batch.
     */
    public static void onAdded(Conversation conv) {
        if (conv != null) {
            // Built on the caller's thread before scheduling, so each post hands listeners its own
            // fresh list.
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The registry is read when the Runnable runs, not when the event is posted. A
                    // listener unregistered in between is skipped, and one registered in between
                    // is called.
                    for (ConversationListener listener : mConvListeners) {
                        listener.onAdded(convs);
                    }
                }
            });
        }
    }

    /**
     * Null or empty batches post nothing. The caller's list is passed by reference without a copy,
     * so changes the caller makes before the Runnable runs are what listeners see.
     */
    public static void onAdded(final ArrayList<Conversation> convs) {
        if (convs != null && !convs.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationListener listener : mConvListeners) {
                        listener.onAdded(convs);
                    }
                }
            });
        }
    }

    /**
     * Mirrors the single onAdded: null is dropped and the conversation is wrapped into a
     * one-element list for onRemoved.
     */
    public static void onRemoved(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationListener listener : mConvListeners) {
                        listener.onRemoved(convs);
                    }
                }
            });
        }
    }

    /**
     * Batch removal with the same null/empty guard and by-reference passing as the batch onAdded.
     */
    public static void onRemoved(final ArrayList<Conversation> convs) {
        if (convs != null && !convs.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationListener listener : mConvListeners) {
                        listener.onRemoved(convs);
                    }
                }
            });
        }
    }

    /**
     * Single-conversation change events from here on follow one pattern: a null guard, a
     * one-element list, then a UI-thread loop over the change-listener registry calling the
     * matching callback.
     */
    public static void onTitleChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onTitleChanged(convs);
                    }
                }
            });
        }
    }

    public static void onIconChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onIconChanged(convs);
                    }
                }
            });
        }
    }

    public static void onStatusChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onStatusChanged(convs);
                    }
                }
            });
        }
    }

    /**
     * Single form of the latest-message event. It shares its callback with the batch overload
     * below, so listeners cannot tell which overload fired.
     */
    public static void onLatestMessageChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onLatestMessageChanged(convs);
                    }
                }
            });
        }
    }

    /**
     * Batch form: an empty or null list schedules nothing, and a non-empty one reaches listeners
     * as a single callback instead of one per conversation.
     */
    public static void onLatestMessageChanged(final ArrayList<Conversation> convs) {
        if (convs != null && !convs.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onLatestMessageChanged(convs);
                    }
                }
            });
        }
    }

    /**
     * Single unread-count event, dispatched exactly like onLatestMessageChanged(Conversation).
     */
    public static void onUnreadCountChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onUnreadCountChanged(convs);
                    }
                }
            });
        }
    }

    /**
     * Batch unread-count event; same empty-list guard and shared-list behaviour as the batch
     * latest-message overload.
     */
    public static void onUnreadCountChanged(final ArrayList<Conversation> convs) {
        if (convs != null && !convs.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onUnreadCountChanged(convs);
                    }
                }
            });
        }
    }

    /**
     * Draft change for one conversation; no batch variant exists, so N drafts changing means N
     * separate UI-thread posts.
     */
    public static void onDraftChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onDraftChanged(convs);
                    }
                }
            });
        }
    }

    public static void onAuthorityChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onAuthorityChanged(convs);
                    }
                }
            });
        }
    }

    public static void onTagChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onTagChanged(convs);
                    }
                }
            });
        }
    }

    public static void onExtensionChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onExtensionChanged(convs);
                    }
                }
            });
        }
    }

    public static void onAtMeStatusChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onAtMeStatusChanged(convs);
                    }
                }
            });
        }
    }

    public static void onLocalExtrasChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onLocalExtrasChanged(convs);
                    }
                }
            });
        }
    }

    public static void onNotificationChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onNotificationChanged(convs);
                    }
                }
            });
        }
    }

    public static void onNotificationSoundChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onNotificationSoundChanged(convs);
                    }
                }
            });
        }
    }

    /**
     * Top-state change; the conversation is delivered as it is at post time, wrapped into a
     * one-element list.
     */
    public static void onTopChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onTopChanged(convs);
                    }
                }
            });
        }
    }

    public static void onMemberCountChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onMemberCountChanged(convs);
                    }
                }
            });
        }
    }

    /**
     * Returns a new mutable ArrayList holding just conv. It does not check for null itself; every
     * caller guards for null before calling it.
     */
    private static ArrayList<Conversation> wrapToList(Conversation conv) {
        ArrayList<Conversation> convs = new ArrayList<>();
        convs.add(conv);
        return convs;
    }

    /**
     * Requires both the model and its typingModels list to be non-null. An empty list still
     * schedules a Runnable, which then does nothing.
     */
    public static void onTyping(final DeliveryTypingModel deliveryTypingModel) {
        if (deliveryTypingModel != null && deliveryTypingModel.typingModels != null) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each typing model is handled on its own, so one delivery can notify about
                    // several conversations.
                    for (TypingModel typingModel : deliveryTypingModel.typingModels) {
                        // The cache is queried on the UI thread at run time. A conversation not
                        // present in the cache yields null, and its typing model is skipped with
                        // no callback.
                        Conversation conversation = IMModule.getInstance().getConversationCache()
                                .queryByCid(typingModel.conversationId);
                        if (conversation != null) {
                            // The raw command and type are turned into ints by Utils.intValue with
                            // -1 as the second argument, then mapped by the enums' fromValue. What
                            // an unmatched value maps to depends on those enums.
                            Conversation.TypingCommand command = Conversation.TypingCommand.fromValue(Utils.intValue(typingModel.command, -1));
                            Conversation.TypingType type = Conversation.TypingType.fromValue(Utils.intValue(typingModel.type, -1));
                            // Unlike the other events, listeners get a single Conversation plus
                            // command and type, not a list. For example, 2 cached typing models
                            // and 3 listeners give 6 onTypingEvent calls.
                            for (ConversationChangeListener listener : mConvChangeListeners) {
                                listener.onTypingEvent(conversation, command, type);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * conv is declared final but only the wrapped list is captured, so dispatch matches the other
     * single-conversation events.
     */
    public static void onMemberLimitChanged(final Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onMemberLimitChanged(convs);
                    }
                }
            });
        }
    }

    /**
     * Group level change for one conversation, wrapped and dispatched like the other attribute
     * events.
     */
    public static void onGroupLevelChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onGroupLevelChanged(convs);
                    }
                }
            });
        }
    }

    /**
     * Clearing a conversation's messages reaches change listeners as a one-element list, not
     * through the add/remove registry.
     */
    public static void onClearMessage(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onClearMessage(convs);
                    }
                }
            });
        }
    }

    /**
     * Private extension change follows the same null-guard, wrap and UI-thread dispatch as
     * onExtensionChanged, but calls its own callback.
     */
    public static void onPrivateExtensionChanged(Conversation conv) {
        if (conv != null) {
            final ArrayList<Conversation> convs = wrapToList(conv);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ConversationChangeListener listener : mConvChangeListeners) {
                        listener.onPrivateExtensionChanged(convs);
                    }
                }
            });
        }
    }
}
