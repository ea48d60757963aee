/*
 * A user's profile as carried in the user data of each sent message.
 */
package com.calnelin.peipei.im.model;

public class IMUserInfo {
    public int uid;
    public int sex;
    public String birthday;
    public String faceUrl;
    public String signature;
    public String nickname;
}
