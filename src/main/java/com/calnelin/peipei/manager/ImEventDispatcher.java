/*
 * Passes IM send results and download completions straight on to ChatMessageManager's broadcasts,
 * and forwards sticker pack additions and removals to a single sticker listener.
 */
package com.calnelin.peipei.manager;

import com.calnelin.peipei.model.StickerPacks;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;

/**
 * Hands IM results on to the chat screens, and sticker pack changes from the store to the open
 * chat.
 */
public class ImEventDispatcher {

    public interface OnStickerUpdateListener {
        void addStickerPack(StickerPacks stickerPackInfo);

        void removeStickerPack(int packId);
    }

    private static ImEventDispatcher instance;
    /**
     * Only one sticker listener is held; setListener replaces the previous one, and setting null
     * makes sticker events be dropped rather than queued.
     */
    private OnStickerUpdateListener stickerListener;

    public static synchronized ImEventDispatcher getInstance() {
        if (instance == null) {
            instance = new ImEventDispatcher();
        }
        return instance;
    }

    public void setListener(OnStickerUpdateListener listener) {
        stickerListener = listener;
    }

    /**
     * Only the message id is passed on, so each listener has to look up and reload that one
     * message itself.
     */
    public void onDownloadComplete(String msgId) {
        ChatMessageManager.getInstance().refreshMessageById(msgId);
    }

    public void onSendComplete(ECError error, ECMessage message) {
        ChatMessageManager.getInstance().onMessageStatusChanged(error, message);
    }

    public void addStickerPack(StickerPacks pack) {
        if (stickerListener != null) {
            stickerListener.addStickerPack(pack);
        }
    }

    public void removeStickerPack(int packId) {
        if (stickerListener != null) {
            stickerListener.removeStickerPack(packId);
        }
    }
}
