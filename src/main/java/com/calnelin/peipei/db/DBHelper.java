package com.calnelin.peipei.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calnelin.peipei.util.UserSession;

/**
 * The phone's store: messages by conversation, contacts and sticker packs. Whole records are kept
 * as JSON beside the columns that are searched or changed.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static DBHelper instance;
    private final Context context;

    private DBHelper(Context context) {
        super(context, "peipei.db", null, 1);
        this.context = context;
    }

    /** The store of the running app (a new app instance opens its own). */
    public static synchronized SQLiteDatabase db() {
        if (instance == null || instance.context != UserSession.getContext()) {
            if (instance != null) {
                instance.close();
            }
            instance = new DBHelper(UserSession.getContext());
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT, "
                + "conversation_id INTEGER, sender TEXT, is_send INTEGER, is_read INTEGER, status INTEGER, "
                + "create_time INTEGER, data TEXT)");
        db.execSQL("CREATE INDEX messages_conversation ON messages (conversation_id, create_time)");
        db.execSQL("CREATE TABLE contacts (uid INTEGER PRIMARY KEY, data TEXT)");
        db.execSQL("CREATE TABLE sticker_packs (id INTEGER PRIMARY KEY, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
