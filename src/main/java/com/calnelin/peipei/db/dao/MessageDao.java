package com.calnelin.peipei.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.google.gson.Gson;
import com.calnelin.peipei.db.DBHelper;
import com.calnelin.peipei.im.model.IMessage;
import com.calnelin.peipei.manager.ChatMessageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chat messages by conversation (the partner's uid, see ContactDao.getConversationId).
 */
public class MessageDao {
    private static final Gson gson = new Gson();
    private static final String COLUMNS = "SELECT _id, status, is_read, data FROM messages ";

    /**
     * Stores the message and returns its row id. With notify, a stored incoming message is told to
     * the ChatMessageManager listeners.
     */
    public static long save(IMessage message, boolean notify) {
        ContentValues values = new ContentValues();
        values.put("msg_id", message.msgId);
        values.put("conversation_id", ContactDao.getConversationId(message.sessionId));
        values.put("sender", message.sender);
        values.put("is_send", message.isSend ? 1 : 0);
        values.put("is_read", message.isRead ? 1 : 0);
        values.put("status", message.status);
        values.put("create_time", message.createTime);
        values.put("data", gson.toJson(message));
        long id = DBHelper.db().insert("messages", null, values);
        message.id = (int) id;
        if (notify && !message.isSend) {
            ChatMessageManager.getInstance().onMessageReceived(message);
        }
        return id;
    }

    public static void saveAll(List<IMessage> messages) {
        for (IMessage message : messages) {
            save(message, true);
        }
    }

    public static void updateStatus(String msgId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        DBHelper.db().update("messages", values, "msg_id = ?", new String[]{msgId});
    }

    /** Sets a call record's status and returns the record, null when there is none. */
    public static IMessage updateVoiceCallStatus(String msgId, int voiceCallStatus) {
        List<IMessage> found = query(COLUMNS + "WHERE msg_id = ?", msgId);
        if (found.isEmpty()) {
            return null;
        }
        IMessage message = found.get(0);
        message.voiceCallStatus = voiceCallStatus;
        ContentValues values = new ContentValues();
        values.put("data", gson.toJson(message));
        DBHelper.db().update("messages", values, "_id = ?", new String[]{String.valueOf(message.id)});
        return message;
    }

    public static int countMessages(int conversationId) {
        return (int) DatabaseUtils.longForQuery(DBHelper.db(),
                "SELECT COUNT(*) FROM messages WHERE conversation_id = ?", new String[]{String.valueOf(conversationId)});
    }

    public static int countUnread(int conversationId) {
        return (int) DatabaseUtils.longForQuery(DBHelper.db(),
                "SELECT COUNT(*) FROM messages WHERE conversation_id = ? AND is_read = 0",
                new String[]{String.valueOf(conversationId)});
    }

    /** Whether a message from that user has been received. */
    public static boolean hasMessageFrom(String sender) {
        return DatabaseUtils.longForQuery(DBHelper.db(),
                "SELECT COUNT(*) FROM messages WHERE sender = ? AND is_send = 0", new String[]{sender}) > 0;
    }

    /**
     * Up to limit messages of the conversation, oldest first: the newest ones when beforeTime is
     * 0, else the newest ones created before beforeTime.
     */
    public static List<IMessage> queryMessages(int conversationId, int limit, long beforeTime) {
        long before = beforeTime == 0 ? Long.MAX_VALUE : beforeTime;
        List<IMessage> messages = query(COLUMNS + "WHERE conversation_id = ? AND create_time < ? "
                        + "ORDER BY create_time DESC, _id DESC LIMIT ?",
                String.valueOf(conversationId), String.valueOf(before), String.valueOf(limit));
        Collections.reverse(messages);
        return messages;
    }

    /** The last stored message of each conversation, newest first. */
    public static List<IMessage> queryConversations() {
        return query(COLUMNS + "WHERE _id IN (SELECT MAX(_id) FROM messages GROUP BY conversation_id) "
                + "ORDER BY _id DESC");
    }

    public static void markAsRead(int conversationId) {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        DBHelper.db().update("messages", values, "conversation_id = ?", new String[]{String.valueOf(conversationId)});
    }

    private static List<IMessage> query(String sql, String... args) {
        List<IMessage> messages = new ArrayList<>();
        Cursor cursor = DBHelper.db().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                IMessage message = gson.fromJson(cursor.getString(3), IMessage.class);
                message.id = cursor.getInt(0);
                message.status = cursor.getInt(1);
                message.isRead = cursor.getInt(2) == 1;
                messages.add(message);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }
}
