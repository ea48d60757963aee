package com.calnelin.peipei.im;

import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;

/**
 * The connection to the IM service for the signed-in user.
 */
public class IMCoreHelper {
    private static ECChatManager chatManager;
    private static String userId;

    /**
     * Signs the user in and makes IMessageHelper the receive listener. A helper made for another
     * user is dropped first, so the next one takes this user's chat manager.
     */
    public static synchronized void login(String uid) {
        if (userId != null && !userId.equals(uid)) {
            IMessageHelper.getInstance().destory();
        }
        userId = uid;
        chatManager = ECDevice.login(uid);
        chatManager.setOnChatReceiveListener(IMessageHelper.getInstance());
    }

    public static ECChatManager getECChatManager() {
        return chatManager;
    }
}
