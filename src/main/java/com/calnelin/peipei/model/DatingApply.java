package com.calnelin.peipei.model;

public class DatingApply {
    public int id;
    /** the user who asked */
    public int fromUid;
    /** the user asked out */
    public int uid;
    public String leaveMessage;
    public String project;
    public long datingTime;
    public int timeLength;
    public String address;
    public double longitude;
    public double latitude;
    public long createTime;
}
