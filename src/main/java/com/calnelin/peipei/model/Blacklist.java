/*
 * One list entry: a user's uid, nickname, avatar URL and creation time.
 */
package com.calnelin.peipei.model;

public class Blacklist {
    public int uid;
    public String nickname;
    public String avatarUrl;
    public long createTime;
}
