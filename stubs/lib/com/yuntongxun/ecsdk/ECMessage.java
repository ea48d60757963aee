/*
 * Stand-in for the IM service SDK (com.yuntongxun.ecsdk), which no registry serves: a small
 * in-process service written from the app's calls. See README, "Stand-ins".
 */
package com.yuntongxun.ecsdk;

public class ECMessage {

    public enum Type { TXT, IMAGE, VOICE }

    public enum Direction { SEND, RECEIVE }

    public enum MessageStatus { SENDING, SUCCESS, FAILED, RECEIVE }

    private final Type type;
    private String msgId;
    private String form;
    private String to;
    private String sessionId;
    private long msgTime;
    private Direction direction = Direction.SEND;
    private MessageStatus msgStatus = MessageStatus.SENDING;
    private ECMessageBody body;
    private String userData;

    private ECMessage(Type type) {
        this.type = type;
    }

    public static ECMessage createECMessage(Type type) {
        return new ECMessage(type);
    }

    /** The copy the recipient gets: its session is the sender. */
    ECMessage receivedCopy() {
        ECMessage copy = new ECMessage(type);
        copy.msgId = msgId;
        copy.form = form;
        copy.to = to;
        copy.sessionId = form;
        copy.msgTime = msgTime;
        copy.direction = Direction.RECEIVE;
        copy.msgStatus = MessageStatus.RECEIVE;
        copy.body = body.copy();
        copy.userData = userData;
        return copy;
    }

    public Type getType() { return type; }

    public String getMsgId() { return msgId; }

    public void setMsgId(String msgId) { this.msgId = msgId; }

    public String getForm() { return form; }

    public void setForm(String form) { this.form = form; }

    public String getTo() { return to; }

    public void setTo(String to) { this.to = to; }

    public String getSessionId() { return sessionId; }

    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public long getMsgTime() { return msgTime; }

    public void setMsgTime(long msgTime) { this.msgTime = msgTime; }

    public Direction getDirection() { return direction; }

    public void setDirection(Direction direction) { this.direction = direction; }

    public MessageStatus getMsgStatus() { return msgStatus; }

    public void setMsgStatus(MessageStatus msgStatus) { this.msgStatus = msgStatus; }

    public ECMessageBody getBody() { return body; }

    public void setBody(ECMessageBody body) { this.body = body; }

    public String getUserData() { return userData; }

    public void setUserData(String userData) { this.userData = userData; }
}
