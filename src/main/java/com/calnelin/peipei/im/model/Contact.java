package com.calnelin.peipei.im.model;

/**
 * A user this phone has had messages from.
 */
public class Contact {
    public int uid;
    public int sex;
    public String nickname;
    public String faceUrl;
    public String birthday;
    public int type;
}
