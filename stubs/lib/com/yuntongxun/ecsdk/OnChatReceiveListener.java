/*
 * Stand-in for the IM service SDK (com.yuntongxun.ecsdk), which no registry serves: a small
 * in-process service written from the app's calls. See README, "Stand-ins".
 */
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.util.List;

public interface OnChatReceiveListener {
    void OnReceivedMessage(ECMessage message);

    void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage notice);

    void onReceiveDeskMessage(ECMessage message);

    void onReceiveMessageNotify(ECMessageNotify notify);

    void onReceiveOfflineMessage(List<ECMessage> messages);

    void onReceiveOfflineMessageCompletion();

    int onGetOfflineMessage();

    void onOfflineMessageCount(int count);

    void onServicePersonVersion(int version);

    void onSoftVersion(String version, int mode);
}
