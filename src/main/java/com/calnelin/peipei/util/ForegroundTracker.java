/*
 * Posts and clears one chat notification under a fixed id, so each new post replaces the previous
 * one and onForeground removes whichever one is showing. postNotification builds an intent that
 * opens the chat with the sender. It uses the stored contact's nickname and face URL when a
 * contact is found, and otherwise the raw sender id as the title and no face URL.
 */
package com.calnelin.peipei.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.ChatActivity;
import com.calnelin.peipei.db.dao.ContactDao;
import com.calnelin.peipei.im.model.Contact;
import com.calnelin.peipei.im.model.IMessage;

/**
 * The new-message notification: posted for a message from someone whose chat is not open, and
 * cleared when a chat comes to the front.
 */
public class ForegroundTracker {
    /**
     * A single fixed id, so at most one of these notifications is shown at a time.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL = "messages";
    private static ForegroundTracker instance;

    public static synchronized ForegroundTracker getInstance() {
        if (instance == null) {
            instance = new ForegroundTracker();
        }
        return instance;
    }

    private NotificationManager manager() {
        return (NotificationManager) UserSession.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void onForeground() {
        manager().cancel(NOTIFICATION_ID);
    }

    /** Tapping it opens the chat with the sender. */
    public void postNotification(IMessage message) {
        Context context = UserSession.getContext();
        // Notification channels exist only from Android O on; creating a channel that already
        // exists does no harm, so it is done on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager().createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.new_message), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // message.sender must be a decimal uid; anything else throws NumberFormatException and no
        // notification is posted.
        int uid = Integer.parseInt(message.sender);
        Contact contact = ContactDao.get(uid);
        String nickname = contact != null ? contact.nickname : message.sender;
        Intent intent = new Intent(context, ChatActivity.class)
                .putExtra("user_id", uid)
                .putExtra("nickname", nickname)
                .putExtra("face_url", contact != null ? contact.faceUrl : null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The uid is the request code, so each sender gets its own pending intent, and
        // FLAG_UPDATE_CURRENT refreshes its extras. Only text messages (type 0) show their
        // content; every other type shows the new-message string.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(nickname)
                .setContentText(message.msgType == 0 ? message.content : context.getString(R.string.new_message))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, uid, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        manager().notify(NOTIFICATION_ID, notification);
    }
}
