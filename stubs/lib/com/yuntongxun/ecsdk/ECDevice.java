/*
 * Stand-in for the IM service SDK (com.yuntongxun.ecsdk), which no registry serves: a small
 * in-process service written from the app's calls. See README, "Stand-ins".
 */
package com.yuntongxun.ecsdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sign-in to the in-process IM service: each signed-in user has one chat manager; messages to a
 * user who is not signed in wait for that user's next sign-in.
 */
public class ECDevice {
    private static final Map<String, ECChatManager> managers = new HashMap<>();
    private static final Map<String, List<ECMessage>> waiting = new HashMap<>();

    public static synchronized ECChatManager login(String userId) {
        ECChatManager manager = new ECChatManager(userId);
        managers.put(userId, manager);
        return manager;
    }

    static synchronized ECChatManager find(String userId) {
        return managers.get(userId);
    }

    static synchronized void keep(String userId, ECMessage message) {
        List<ECMessage> list = waiting.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            waiting.put(userId, list);
        }
        list.add(message);
    }

    static synchronized List<ECMessage> takeWaiting(String userId) {
        List<ECMessage> list = waiting.remove(userId);
        return list != null ? list : new ArrayList<ECMessage>();
    }
}
