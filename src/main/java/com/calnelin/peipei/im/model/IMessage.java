package com.calnelin.peipei.im.model;

/**
 * A chat message as the phone stores and shows it. msgType: 0 text, 1 image, 2 voice,
 * 3 location, 4 sticker, 6 voice-call record.
 */
public class IMessage {
    /** row id in the store */
    public int id;
    public String msgId;
    public int msgType;
    public String content;
    public long createTime;
    public long serverTime;
    public String sender;
    public String recipients;
    /** the partner's uid */
    public String sessionId;
    /** ECMessage.MessageStatus ordinal */
    public int status;
    /** ECMessage.Direction ordinal */
    public int boxType;
    public boolean isRead;
    public boolean isSend;

    public String localPath;
    public String fileUrl;
    public String fileName;
    public long fileSize;
    public int imgW;
    public int imgH;
    public boolean isGif;
    /** voice length in seconds */
    public int duration;

    public double latitude;
    public double longitude;
    public String address;

    public int stickerPackId;
    public int stickerId;
    public String stickerUri;
    public String stickerAnimatedUri;
    public String stickerPreviewUri;

    public int voiceCallStatus;

    /** who wrote it, for showing */
    public int uid;
    public String nickname;
    public String faceUrl;
}
