package com.calnelin.peipei.model;

/**
 * A user who visited the signed-in user's profile, and when.
 */
public class Visitors {
    public int uid;
    public String nickname;
    public String avatarUrl;
    public long createTime;
}
