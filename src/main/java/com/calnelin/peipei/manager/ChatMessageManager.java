/*
 * Broadcasts message events to the registered listeners: each of the four public event methods
 * loops over the listeners and calls the matching callback, in the order they were added. A single
 * lazily created instance holds the list, so callers anywhere reach the same listeners. A listener
 * keeps receiving calls until removeListener is called with it.
 */
package com.calnelin.peipei.manager;

import com.calnelin.peipei.im.model.IMessage;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the open screens about stored messages: received ones (MessageDao), send results and
 * finished downloads (ImEventDispatcher), and changed records (the call screen).
 */
public class ChatMessageManager {

    public interface OnMessageStatusListener {
        void onMessageReceived(IMessage iMessage);

        void onMessageStatusChanged(ECError error, ECMessage ecMessage);

        void refreshMessageById(String id);

        void updateMessage(IMessage iMessage);
    }

    private static ChatMessageManager instance;
    /**
     * Copy-on-write, so a listener can add or remove itself during a broadcast without a
     * ConcurrentModificationException; each loop sees the list as it was when the loop began.
     * Adding the same listener twice makes it called twice per event.
     */
    private final List<OnMessageStatusListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized ChatMessageManager getInstance() {
        if (instance == null) {
            instance = new ChatMessageManager();
        }
        return instance;
    }

    public void addListener(OnMessageStatusListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnMessageStatusListener listener) {
        listeners.remove(listener);
    }

    public void onMessageReceived(IMessage iMessage) {
        for (OnMessageStatusListener listener : listeners) {
            listener.onMessageReceived(iMessage);
        }
    }

    public void onMessageStatusChanged(ECError error, ECMessage ecMessage) {
        for (OnMessageStatusListener listener : listeners) {
            listener.onMessageStatusChanged(error, ecMessage);
        }
    }

    public void refreshMessageById(String id) {
        for (OnMessageStatusListener listener : listeners) {
            listener.refreshMessageById(id);
        }
    }

    public void updateMessage(IMessage iMessage) {
        for (OnMessageStatusListener listener : listeners) {
            listener.updateMessage(iMessage);
        }
    }
}
