package com.calnelin.peipei.im.model;

import java.util.Map;

/**
 * The user data every sent message carries: the sender's profile, the kind marker for location
 * and sticker messages, and the image or voice details.
 */
public class IMUserData {
    public Map<String, String> imageInfo;
    public Map<String, String> voiceIndo;
    public String msgType;
    public IMUserInfo userInfo;
}
