package com.calnelin.peipei.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.calnelin.peipei.db.DBHelper;
import com.calnelin.peipei.im.model.Contact;

public class ContactDao {
    private static final Gson gson = new Gson();

    public static boolean exists(int uid) {
        return DatabaseUtils.longForQuery(DBHelper.db(), "SELECT COUNT(*) FROM contacts WHERE uid = ?",
                new String[]{String.valueOf(uid)}) > 0;
    }

    public static void save(Contact contact) {
        ContentValues values = new ContentValues();
        values.put("uid", contact.uid);
        values.put("data", gson.toJson(contact));
        DBHelper.db().insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static Contact get(int uid) {
        Cursor cursor = DBHelper.db().rawQuery("SELECT data FROM contacts WHERE uid = ?", new String[]{String.valueOf(uid)});
        try {
            return cursor.moveToFirst() ? gson.fromJson(cursor.getString(0), Contact.class) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A conversation is the one-to-one chat with a partner, and its id is the partner's uid; -1
     * when the session is not a uid.
     */
    public static long getConversationId(String sessionId) {
        try {
            return Long.parseLong(sessionId);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
