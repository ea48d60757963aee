/*
 * Stand-in for the IM service SDK (com.yuntongxun.ecsdk), which no registry serves: a small
 * in-process service written from the app's calls. See README, "Stand-ins".
 */
package com.yuntongxun.ecsdk;

import android.os.Handler;
import android.os.Looper;

import com.yuntongxun.ecsdk.im.ECFileMessageBody;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

/**
 * One signed-in user's side of the service. Sending gives the message an id and SENDING at once,
 * uploads a file body (its remote URL is the uploaded copy), then completes on the main thread and
 * hands a received copy to the recipient. A download copies the remote file to the body's local
 * path. Error code 200 is success.
 */
public class ECChatManager {

    public interface OnSendMessageListener {
        void onSendMessageComplete(ECError error, ECMessage message);
    }

    public interface OnDownloadMessageListener {
        void onDownloadMessageComplete(ECError error, ECMessage message);

        void onProgress(String msgId, int total, int progress);
    }

    private static final File STORE = new File(System.getProperty("java.io.tmpdir"), "ecsdk-files");

    private final String userId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnChatReceiveListener receiveListener;

    ECChatManager(String userId) {
        this.userId = userId;
    }

    /**
     * Live messages go to this listener; messages that waited for this user come first, at once.
     */
    public void setOnChatReceiveListener(final OnChatReceiveListener listener) {
        receiveListener = listener;
        final List<ECMessage> waiting = ECDevice.takeWaiting(userId);
        if (!waiting.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReceiveOfflineMessage(waiting);
                    listener.onReceiveOfflineMessageCompletion();
                }
            });
        }
    }

    public void sendMessage(final ECMessage message, final OnSendMessageListener listener) {
        if (message.getMsgId() == null || message.getMsgId().isEmpty()) {
            message.setMsgId(UUID.randomUUID().toString());
        }
        message.setMsgStatus(ECMessage.MessageStatus.SENDING);
        boolean uploaded = true;
        if (message.getBody() instanceof ECFileMessageBody) {
            ECFileMessageBody body = (ECFileMessageBody) message.getBody();
            try {
                STORE.mkdirs();
                File remote = new File(STORE, message.getMsgId() + "." + body.getFileExt());
                Files.copy(new File(body.getLocalUrl()).toPath(), remote.toPath(), StandardCopyOption.REPLACE_EXISTING);
                body.setRemoteUrl(remote.toURI().toString());
            } catch (IOException | RuntimeException e) {
                uploaded = false;
            }
        }
        final boolean sent = uploaded;
        handler.post(new Runnable() {
            @Override
            public void run() {
                message.setMsgStatus(sent ? ECMessage.MessageStatus.SUCCESS : ECMessage.MessageStatus.FAILED);
                if (sent) {
                    deliver(message.receivedCopy());
                }
                listener.onSendMessageComplete(new ECError(sent ? 200 : 404), message);
            }
        });
    }

    private void deliver(ECMessage received) {
        ECChatManager to = ECDevice.find(received.getTo());
        if (to != null && to.receiveListener != null) {
            to.receiveListener.OnReceivedMessage(received);
        } else {
            ECDevice.keep(received.getTo(), received);
        }
    }

    public void downloadThumbnailMessage(ECMessage message, OnDownloadMessageListener listener) {
        downloadMediaMessage(message, listener);
    }

    public void downloadMediaMessage(final ECMessage message, final OnDownloadMessageListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int code = 200;
                try {
                    ECFileMessageBody body = (ECFileMessageBody) message.getBody();
                    File local = new File(body.getLocalUrl());
                    local.getParentFile().mkdirs();
                    Files.copy(new File(URI.create(body.getRemoteUrl())).toPath(), local.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException | RuntimeException e) {
                    code = 404;
                }
                listener.onDownloadMessageComplete(new ECError(code), message);
            }
        });
    }
}
