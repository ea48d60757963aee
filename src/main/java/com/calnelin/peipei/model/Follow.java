package com.calnelin.peipei.model;

/**
 * A user the signed-in user liked, and when.
 */
public class Follow {
    public int uid;
    public String nickname;
    public String avatarUrl;
    public long createTime;
}
