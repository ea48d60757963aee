package com.calnelin.peipei.model;

/**
 * A user as the server sends it. The signed-in user also carries the token that FormRequest sends.
 */
public class User {
    public int uid;
    public String nickname;
    /** 0 female, 1 male */
    public int sex;
    public String birthday;
    public String avatarUrl;
    public String signature;
    public int appModel;
    public int channelStatus;
    public int UType;
    public boolean isMember;
    public int beansCoinNum;
    public int latestVCode;
    public String token;
}
