/*
 * Sends and receives one-to-one chat messages through the ECChatManager SDK and mirrors every
 * message into the local store through MessageDao. Each static send method builds an outgoing
 * ECMessage from an IMessage and attaches the sender's profile as JSON user data. It then either
 * hands the message to the SDK or marks it failed locally, and saves the IMessage with the
 * resulting id, status and time. Incoming messages go the other way: the same user data is parsed
 * back, unknown senders become contacts, and image and voice media are downloaded with up to three
 * attempts tracked in a static map. Download and send results come back to the shared singleton,
 * which updates stored status and forwards events to ImEventDispatcher.
 */
package com.calnelin.peipei.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnelin.peipei.db.dao.ContactDao;
import com.calnelin.peipei.db.dao.MessageDao;
import com.calnelin.peipei.manager.ImEventDispatcher;
import com.calnelin.peipei.util.ForegroundTracker;
import com.calnelin.peipei.util.UserSession;
import com.calnelin.peipei.tools.FileNameGenerator;
import com.calnelin.peipei.tools.FileUtils;
import com.calnelin.peipei.tools.ForegroundHelper;
import com.calnelin.peipei.tools.StorageDirs;
import com.calnelin.peipei.im.model.Contact;
import com.calnelin.peipei.im.model.IMUserData;
import com.calnelin.peipei.im.model.IMUserInfo;
import com.calnelin.peipei.im.model.IMessage;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.OnChatReceiveListener;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object serves as the SDK listener for all three roles: completed downloads, send results,
 * and incoming online and offline messages. The static send methods register getInstance() as the
 * send listener, so results reach the same singleton whose download callbacks drain the retry map.
 */
public class IMessageHelper implements ECChatManager.OnDownloadMessageListener,
        ECChatManager.OnSendMessageListener, OnChatReceiveListener {

    /**
     * Attempt counter for one incoming media message whose download is pending, kept in
     * mSyncMsgEntry under the message id.
     */
    public class SyncMsgEntry {
        ECMessage msg;
        /**
         * Starts at 1 because the first download, issued in postReceiveMessage, already counts as
         * an attempt.
         */
        private int retryCount = 1;

        public SyncMsgEntry(ECMessage msg) {
            this.msg = msg;
        }

        public void increase() {
            retryCount++;
        }

        /**
         * With the counter starting at 1 and raised before each retry, downloads run at counts 1,
         * 2 and 3; a failure at count 3 hits this limit, so a message gets at most three attempts
         * in all.
         */
        public boolean isRetryLimit() {
            return retryCount >= 3;
        }
    }

    /**
     * Static, so it is shared by every instance and keyed by message id. It is emptied only by
     * destory, and an entry leaves it when its download finishes or fails.
     */
    private static final Map<String, SyncMsgEntry> mSyncMsgEntry = new HashMap<String, SyncMsgEntry>();
    /**
     * Created lazily by getInstance and reset to null by destory, after which the next call builds
     * a fresh helper.
     */
    private static IMessageHelper sInstance;

    /**
     * Builds the JSON user data carried by every outgoing message. The receiver parses it back
     * into IMUserData in postReceiveMessage to find the message kind, the media details and the
     * sender profile. Arguments left null stay null in IMUserData.
     */
    private static String getUserData(String msgType, Map<String, String> imgInfo,
            Map<String, String> voiceInfo) {
        IMUserData ud = new IMUserData();
        ud.imageInfo = imgInfo;
        ud.voiceIndo = voiceInfo;
        ud.msgType = msgType;
        ud.userInfo = getUserInfo();
        return new Gson().toJson(ud);
    }

    /**
     * Copies the current user's profile into an IMUserInfo; the receiver compares its uid with the
     * message's from field before creating a contact.
     */
    private static IMUserInfo getUserInfo() {
        IMUserInfo userInfo = new IMUserInfo();
        userInfo.uid = UserSession.getCurrentUser().uid;
        userInfo.sex = UserSession.getCurrentUser().sex;
        userInfo.birthday = UserSession.getCurrentUser().birthday;
        userInfo.faceUrl = UserSession.getCurrentUser().avatarUrl;
        userInfo.signature = UserSession.getCurrentUser().signature;
        userInfo.nickname = UserSession.getCurrentUser().nickname;
        return userInfo;
    }

    /**
     * Sends an image message; width, height and GIF flag travel in the user data so the receiver
     * can lay out the image before the download finishes. Returns the value of MessageDao.save, or
     * -1 if any step throws.
     */
    public static long sendImageMessage(IMessage message, boolean sendSuccess) {
        ECMessage msg = ECMessage.createECMessage(ECMessage.Type.IMAGE);
        msg.setForm(String.valueOf(UserSession.getCurrentUser().uid));
        msg.setMsgTime(System.currentTimeMillis());
        msg.setTo(message.recipients);

        msg.setSessionId(message.sessionId);

        msg.setDirection(ECMessage.Direction.SEND);

        ECImageMessageBody msgBody = new ECImageMessageBody();

        msgBody.setFileName(message.fileName);
        msgBody.setFileExt(FileUtils.getExtension(message.fileName));
        msgBody.setLocalUrl(message.localPath);
        msg.setBody(msgBody);

        Map<String, String> imgDataMap = new HashMap<String, String>();
        imgDataMap.put("img_w", String.valueOf(message.imgW));
        imgDataMap.put("img_h", String.valueOf(message.imgH));
        imgDataMap.put("thumbnail", msg.getMsgId());
        // The receiver reads this back with Integer.parseInt and treats any value above zero as a
        // GIF, so "1" means true and "0" false.
        imgDataMap.put("is_gif", message.isGif ? "1" : "0");

        msg.setUserData(getUserData(null, imgDataMap, null));

        try {
            ECChatManager chatApi = getInstance().mChatManager;
            // When sendSuccess is false, nothing goes to the SDK; the message gets a locally
            // generated id and the FAILED status so it is stored as a failed send.
            if (sendSuccess) {
                chatApi.sendMessage(msg, getInstance());
            } else {
                if (TextUtils.isEmpty(msg.getMsgId())) {
                    msg.setMsgId(UserSession.createUniqueId());
                }
                msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
            }

            // After a real send the SDK may or may not have assigned an id; this second check
            // guarantees the IMessage is never saved without one.
            if (TextUtils.isEmpty(msg.getMsgId())) {
                msg.setMsgId(UserSession.createUniqueId());
            }
            message.msgId = msg.getMsgId();
            // Status is stored as the enum ordinal; onSendMessageComplete later overwrites it with
            // the SDK's final status for the same id.
            message.status = msg.getMsgStatus().ordinal();
            message.serverTime = msg.getMsgTime();

            // The message is saved whether it was sent or marked failed, so the stored row exists
            // before the send result arrives.
            return MessageDao.save(message, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when building, sending or saving threw.
        return -1;
    }

    public static long sendLocationMessage(IMessage message, boolean sendSuccess) {
        ECMessage msg = ECMessage.createECMessage(ECMessage.Type.TXT);
        msg.setForm(String.valueOf(UserSession.getCurrentUser().uid));
        msg.setMsgTime(System.currentTimeMillis());
        msg.setTo(message.recipients);

        msg.setSessionId(message.sessionId);

        msg.setDirection(ECMessage.Direction.SEND);

        // Coordinates are sent as strings; for example latitude 31.25 becomes "31.25" and is read
        // back with Double.parseDouble.
        Map<String, String> msgBodyMap = new HashMap<String, String>();
        msgBodyMap.put("latitude", String.valueOf(message.latitude));
        msgBodyMap.put("longitude", String.valueOf(message.longitude));
        msgBodyMap.put("address", message.address);

        String msgBody = new Gson().toJson(msgBodyMap);
        ECTextMessageBody body = new ECTextMessageBody(msgBody);
        msg.setBody(body);

        msg.setUserData(getUserData("msgType://Location", null, null));

        ECChatManager chatApi = getInstance().mChatManager;
        if (sendSuccess) {
            chatApi.sendMessage(msg, getInstance());
        } else {
            if (TextUtils.isEmpty(msg.getMsgId())) {
                msg.setMsgId(UserSession.createUniqueId());
            }
            msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
        }

        if (TextUtils.isEmpty(msg.getMsgId())) {
            msg.setMsgId(UserSession.createUniqueId());
        }
        message.msgId = msg.getMsgId();
        message.status = msg.getMsgStatus().ordinal();
        message.serverTime = msg.getMsgTime();

        return MessageDao.save(message, true);
    }

    /**
     * Sends a plain text message with no kind tag, so the receiver treats it as ordinary text. A
     * null message, or any exception, returns -1 without saving.
     */
    public static long sendMessage(IMessage message, boolean sendSuccess) {
        try {
            if (message != null) {
                ECMessage msg = ECMessage.createECMessage(ECMessage.Type.TXT);
                msg.setForm(String.valueOf(UserSession.getCurrentUser().uid));
                msg.setMsgTime(System.currentTimeMillis());
                msg.setTo(message.recipients);

                msg.setSessionId(message.sessionId);

                msg.setDirection(ECMessage.Direction.SEND);
                msg.setUserData(getUserData(null, null, null));
                ECTextMessageBody msgBody = new ECTextMessageBody(message.content);
                msg.setBody(msgBody);

                // Only this sender refreshes the cached chat manager before use; the other senders
                // use whatever the singleton cached when it was built.
                getInstance().checkChatManager();

                ECChatManager chatApi = getInstance().mChatManager;
                if (sendSuccess) {
                    chatApi.sendMessage(msg, getInstance());
                } else {
                    if (TextUtils.isEmpty(msg.getMsgId())) {
                        msg.setMsgId(UserSession.createUniqueId());
                    }
                    // 本地模拟发送失败
                    msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
                }

                if (TextUtils.isEmpty(msg.getMsgId())) {
                    msg.setMsgId(UserSession.createUniqueId());
                }
                message.msgId = msg.getMsgId();
                message.status = msg.getMsgStatus().ordinal();
                message.serverTime = msg.getMsgTime();

                return MessageDao.save(message, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static long sendStickerMessage(IMessage message, boolean sendSuccess) {
        ECMessage msg = ECMessage.createECMessage(ECMessage.Type.TXT);
        msg.setForm(String.valueOf(UserSession.getCurrentUser().uid));
        msg.setMsgTime(System.currentTimeMillis());
        msg.setTo(message.recipients);

        msg.setSessionId(message.sessionId);

        msg.setDirection(ECMessage.Direction.SEND);

        Map<String, String> msgBodyMap = new HashMap<String, String>();
        msgBodyMap.put("stickerPackId", String.valueOf(message.stickerPackId));
        msgBodyMap.put("stickerId", String.valueOf(message.stickerId));
        msgBodyMap.put("uri", message.stickerUri);
        msgBodyMap.put("animatedUri", message.stickerAnimatedUri);
        msgBodyMap.put("previewUri", message.stickerPreviewUri);

        String msgBody = new Gson().toJson(msgBodyMap);
        ECTextMessageBody body = new ECTextMessageBody(msgBody);
        msg.setBody(body);

        msg.setUserData(getUserData("msgType://Sticker", null, null));

        ECChatManager chatApi = getInstance().mChatManager;
        if (sendSuccess) {
            chatApi.sendMessage(msg, getInstance());
        } else {
            if (TextUtils.isEmpty(msg.getMsgId())) {
                msg.setMsgId(UserSession.createUniqueId());
            }
            msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
        }

        if (TextUtils.isEmpty(msg.getMsgId())) {
            msg.setMsgId(UserSession.createUniqueId());
        }
        message.msgId = msg.getMsgId();
        message.status = msg.getMsgStatus().ordinal();
        message.serverTime = msg.getMsgTime();

        return MessageDao.save(message, true);
    }

    /**
     * Sends a voice message from the file at localPath. Duration and size go both into the SDK
     * body and into the user data, because the receiver reads them from the user data.
     */
    public static long sendVoiceMessage(IMessage message, boolean sendSuccess) {
        ECMessage msg = ECMessage.createECMessage(ECMessage.Type.VOICE);
        msg.setForm(String.valueOf(UserSession.getCurrentUser().uid));
        msg.setMsgTime(System.currentTimeMillis());
        msg.setTo(message.recipients);

        msg.setSessionId(message.sessionId);

        msg.setDirection(ECMessage.Direction.SEND);

        ECVoiceMessageBody voiceMsgBody = new ECVoiceMessageBody(new File(message.localPath), 0);
        voiceMsgBody.setDuration(message.duration);
        voiceMsgBody.setLength(message.fileSize);
        msg.setBody(voiceMsgBody);

        // These two entries are parsed back with Integer.parseInt and Long.parseLong, so both must
        // stay numeric strings.
        Map<String, String> voiceDataMap = new HashMap<String, String>();
        voiceDataMap.put("duration", String.valueOf(message.duration));
        voiceDataMap.put("fileSize", String.valueOf(message.fileSize));
        msg.setUserData(getUserData(null, null, voiceDataMap));

        ECChatManager chatApi = getInstance().mChatManager;
        if (sendSuccess) {
            chatApi.sendMessage(msg, getInstance());
        } else {
            if (TextUtils.isEmpty(msg.getMsgId())) {
                msg.setMsgId(UserSession.createUniqueId());
            }
            msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
        }

        if (TextUtils.isEmpty(msg.getMsgId())) {
            msg.setMsgId(UserSession.createUniqueId());
        }
        message.msgId = msg.getMsgId();
        message.status = msg.getMsgStatus().ordinal();
        message.serverTime = msg.getMsgTime();

        return MessageDao.save(message, true);
    }

    /**
     * Read from IMCoreHelper when the singleton is built and again only in checkChatManager. The
     * receive and download paths skip SDK calls while it is null.
     */
    private ECChatManager mChatManager = IMCoreHelper.getECChatManager();

    private void checkChatManager() {
        mChatManager = IMCoreHelper.getECChatManager();
    }

    /**
     * Adds the sender as a contact of type 0 only when no contact with that uid exists, so
     * repeated messages do not overwrite a stored contact.
     */
    private void checkContact(IMUserInfo userInfo) {
        if (userInfo != null && !ContactDao.exists(userInfo.uid)) {
            Contact contact = new Contact();
            contact.uid = userInfo.uid;
            contact.sex = userInfo.sex;
            contact.nickname = userInfo.nickname;
            contact.faceUrl = userInfo.faceUrl;
            contact.birthday = userInfo.birthday;
            contact.type = 0;
            ContactDao.save(contact);
        }
    }

    /**
     * Lazily creates the singleton used as the SDK listener by all send methods.
     */
    public static IMessageHelper getInstance() {
        if (sInstance == null) {
            sInstance = new IMessageHelper();
        }
        return sInstance;
    }

    /**
     * Group notices are ignored.
     */
    @Override
    public void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage gnotice) {
    }

    /**
     * Handles one online message: converts it, saves it, and may post a notification. Conversion
     * failures return null, so such messages are neither saved nor notified.
     */
    @Override
    public void OnReceivedMessage(ECMessage message) {
        if (message != null) {
            try {
                IMessage imessage = postReceiveMessage(message);
                if (imessage != null) {
                    MessageDao.save(imessage, true);
                    // The notification check runs only when ForegroundHelper.isForeground returns
                    // true for the current page; showNotification then filters out messages from
                    // the open chat.
                    if (ForegroundHelper.isForeground(UserSession.getCurrentPage())) {
                        showNotification(imessage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts an SDK message into an IMessage and, for image and voice, starts the media
     * download. It is synchronized because the online and offline callbacks both use it, and it
     * touches the shared retry map. Any exception, such as user data that fails to parse or a
     * missing map entry, makes it return null.
     */
    private synchronized IMessage postReceiveMessage(ECMessage message) {
        IMessage imessage = null;
        try {
            imessage = new IMessage();
            imessage.createTime = System.currentTimeMillis();
            imessage.serverTime = message.getMsgTime();
            imessage.msgId = message.getMsgId();
            imessage.status = message.getMsgStatus().ordinal();
            imessage.sessionId = message.getSessionId();
            // boxType stores the SDK direction as its enum ordinal.
            imessage.boxType = message.getDirection().ordinal();
            imessage.isRead = false;
            imessage.isSend = false;
            imessage.sender = message.getForm();

            // The user data decides the message kind below; when the parse gives back no object,
            // the next line throws and the message is dropped.
            IMUserData userData = new Gson().fromJson(message.getUserData(), IMUserData.class);
            IMUserInfo senderInfo = userData.userInfo;
            // A contact is created only when the profile's uid matches the from field, so a
            // message whose embedded profile names another user adds no contact.
            if (senderInfo != null
                    && String.valueOf(senderInfo.uid).equals(message.getForm())) {
                checkContact(senderInfo);
            }

            // The kind is chosen in this order: text tagged Location becomes type 3, text tagged
            // Sticker type 4, other text type 0, image type 1, voice type 2. Other SDK types keep
            // the IMessage default.
            if (message.getType() == ECMessage.Type.TXT && userData.msgType != null
                    && userData.msgType.equals("msgType://Location")) {
                imessage.msgType = 3;
                ECTextMessageBody msgBody = (ECTextMessageBody) message.getBody();
                String txtBody = msgBody.getMessage();
                Map<String, String> locationInfo = new Gson().fromJson(txtBody,
                        new TypeToken<Map<String, String>>() {
                        }.getType());
                // A missing coordinate gives null here, which makes parseDouble throw and the
                // whole message become null.
                imessage.latitude = Double.parseDouble(locationInfo.get("latitude"));
                imessage.longitude = Double.parseDouble(locationInfo.get("longitude"));
                imessage.address = locationInfo.get("address");
            } else if (message.getType() == ECMessage.Type.TXT && userData.msgType != null
                    && userData.msgType.equals("msgType://Sticker")) {
                imessage.msgType = 4;
                ECTextMessageBody msgBody = (ECTextMessageBody) message.getBody();
                String txtBody = msgBody.getMessage();
                Map<String, String> stickerInfo = new Gson().fromJson(txtBody,
                        new TypeToken<Map<String, String>>() {
                        }.getType());
                // Both ids must be present and numeric, or the message is dropped.
                imessage.stickerPackId = Integer.parseInt(stickerInfo.get("stickerPackId"));
                imessage.stickerId = Integer.parseInt(stickerInfo.get("stickerId"));
                imessage.stickerUri = stickerInfo.get("uri");
                imessage.stickerAnimatedUri = stickerInfo.get("animatedUri");
                imessage.stickerPreviewUri = stickerInfo.get("previewUri");
            } else if (message.getType() == ECMessage.Type.TXT) {
                // Text with no recognized tag, including user data without a msgType, is stored as
                // plain content.
                imessage.msgType = 0;
                ECTextMessageBody msgBody = (ECTextMessageBody) message.getBody();
                imessage.content = msgBody.getMessage();
            } else if (message.getType() == ECMessage.Type.IMAGE) {
                imessage.msgType = 1;

                ECImageMessageBody msgBody = (ECImageMessageBody) message.getBody();

                Map<String, String> imgDataMap = userData.imageInfo;
                if (imgDataMap != null) {
                    // Dimensions are read only when the sender supplied imageInfo; otherwise they
                    // keep their default values.
                    imessage.imgW = Integer.parseInt(imgDataMap.get("img_w"));
                    imessage.imgH = Integer.parseInt(imgDataMap.get("img_h"));
                    imessage.isGif = Integer.parseInt(imgDataMap.get("is_gif")) > 0;
                }

                // The file extension is taken from the remote URL, and the file name is generated
                // from the current time.
                String ext = FileUtils.getExtension(msgBody.getRemoteUrl());
                imessage.fileUrl = msgBody.getRemoteUrl();
                imessage.localPath = new File(StorageDirs.getImageDir(),
                        FileNameGenerator.generate(String.valueOf(System.currentTimeMillis()))
                                + "." + ext).getAbsolutePath();

                // The thumbnail URL is pointed at the full remote URL and the local URL at the new
                // path, so downloadThumbnailMessage stores the image at imessage.localPath.
                msgBody.setThumbnailFileUrl(msgBody.getRemoteUrl());
                msgBody.setLocalUrl(imessage.localPath);

                // The entry is registered before the download starts so that a completion callback
                // can always find it.
                if (mSyncMsgEntry != null) {
                    mSyncMsgEntry.put(message.getMsgId(), new SyncMsgEntry(message));
                }

                // With no chat manager the entry stays in the map with no download running.
                if (mChatManager != null) {
                    mChatManager.downloadThumbnailMessage(message, this);
                }
            } else if (message.getType() == ECMessage.Type.VOICE) {
                // Voice files are always named with the .amr extension and stored in the voice
                // directory.
                imessage.msgType = 2;
                ECVoiceMessageBody msgBody = (ECVoiceMessageBody) message.getBody();

                Map<String, String> voiceDataMap = userData.voiceIndo;
                if (voiceDataMap != null) {
                    imessage.duration = Integer.parseInt(voiceDataMap.get("duration"));
                    imessage.fileSize = Long.parseLong(voiceDataMap.get("fileSize"));
                }

                // The same generated path goes into the IMessage and the SDK body, so the
                // downloaded file lands where the stored message points.
                imessage.localPath = new File(StorageDirs.getVoiceDir(),
                        FileNameGenerator.generate(String.valueOf(System.currentTimeMillis()))
                                + ".amr").getAbsolutePath();
                msgBody.setLocalUrl(imessage.localPath);

                if (mSyncMsgEntry != null) {
                    mSyncMsgEntry.put(message.getMsgId(), new SyncMsgEntry(message));
                }

                if (mChatManager != null) {
                    mChatManager.downloadMediaMessage(message, this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any partly filled IMessage is discarded.
            imessage = null;
        }

        return imessage;
    }

    @Override
    public void onReceiveDeskMessage(ECMessage message) {
    }

    @Override
    public void onReceiveMessageNotify(ECMessageNotify notify) {
    }

    /**
     * Converts a batch of offline messages and stores the successful ones with one saveAll call.
     * An exception anywhere, including during saveAll, means none of the batch is saved, and
     * offline messages never raise notifications.
     */
    @Override
    public void onReceiveOfflineMessage(List<ECMessage> messages) {
        try {
            List<IMessage> inbox = new ArrayList<IMessage>();
            for (ECMessage msg : messages) {
                IMessage message = postReceiveMessage(msg);
                if (message != null) {
                    inbox.add(message);
                }
            }
            // Runs even when every conversion failed, with an empty list.
            MessageDao.saveAll(inbox);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveOfflineMessageCompletion() {
    }

    /**
     * Always returns -1 to the SDK.
     */
    @Override
    public int onGetOfflineMessage() {
        return -1;
    }

    @Override
    public void onOfflineMessageCount(int count) {
    }

    @Override
    public void onServicePersonVersion(int version) {
    }

    @Override
    public void onSoftVersion(String version, int mode) {
    }

    /**
     * Drops the chat manager, the singleton and all pending download entries. A later getInstance
     * call, including one made by a static send method, builds a new helper.
     */
    public void destory() {
        mChatManager = null;
        sInstance = null;
        if (mSyncMsgEntry != null) {
            mSyncMsgEntry.clear();
        }
    }

    @Override
    public void onDownloadMessageComplete(ECError error, ECMessage msg) {
        // Only error code 200 counts as a finished download, and its entry leaves the retry map.
        // Any other code takes the entry out too, and retryDownload puts it back only if another
        // attempt is made.
        if (error.errorCode == 200) {
            mSyncMsgEntry.remove(msg.getMsgId());
            ImEventDispatcher.getInstance().onDownloadComplete(msg.getMsgId());
        } else {
            // The removed entry is passed on so retryDownload can decide whether to try again; if
            // the id was not in the map, for example after destory, nothing is retried.
            SyncMsgEntry msgEntry = mSyncMsgEntry.remove(msg.getMsgId());
            if (msgEntry != null) {
                retryDownload(msgEntry);
            }
        }
    }

    @Override
    public void onProgress(String msgId, int total, int progress) {
    }

    /**
     * Issues the next download attempt for a failed entry, using the same download call as the
     * first attempt for its type. Once the limit is reached the entry is not put back, so the
     * message is abandoned with no event sent.
     */
    private void retryDownload(SyncMsgEntry msgEntry) {
        // Trace: the first failure arrives with count 1, so the count is raised to 2 and the
        // download repeats; the second raises it to 3; the third finds isRetryLimit true and
        // stops.
        if (msgEntry != null && msgEntry.msg != null && !msgEntry.isRetryLimit()) {
            msgEntry.increase();
            if (mChatManager != null) {
                if (msgEntry.msg.getType() == ECMessage.Type.IMAGE) {
                    mChatManager.downloadThumbnailMessage(msgEntry.msg, this);
                } else {
                    mChatManager.downloadMediaMessage(msgEntry.msg, this);
                }
            }
            // The entry goes back into the map even when no chat manager is present, so it stays
            // pending without a download in flight.
            mSyncMsgEntry.put(msgEntry.msg.getMsgId(), msgEntry);
        }
    }

    /**
     * Called by the SDK after a real send. It stores the final status under the message id,
     * overwriting the status saved by the send method, and then forwards the raw error to
     * listeners.
     */
    @Override
    public void onSendMessageComplete(ECError error, ECMessage message) {
        if (message == null) {
            return;
        }

        // The stored status comes from the message itself, not from the error code.
        MessageDao.updateStatus(message.getMsgId(), message.getMsgStatus().ordinal());
        ImEventDispatcher.getInstance().onSendComplete(error, message);
    }

    /**
     * Posts a notification unless the user is in a chat with this sender; a currentChatUserId of
     * -1 always lets the notification through.
     */
    private void showNotification(IMessage imessage) {
        if (UserSession.currentChatUserId == -1
                || !imessage.sender.equals(String.valueOf(UserSession.currentChatUserId))) {
            ForegroundTracker.getInstance().postNotification(imessage);
        }
    }
}
