package com.calnelin.peipei.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.calnelin.peipei.db.DBHelper;
import com.calnelin.peipei.model.StickerPacks;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker packs this user has added, with their stickers.
 */
public class StickerPackDao {
    private static final Gson gson = new Gson();

    public static List<StickerPacks> queryAll() {
        List<StickerPacks> packs = new ArrayList<>();
        Cursor cursor = DBHelper.db().rawQuery("SELECT data FROM sticker_packs ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                packs.add(gson.fromJson(cursor.getString(0), StickerPacks.class));
            }
        } finally {
            cursor.close();
        }
        return packs;
    }

    public static void save(StickerPacks pack) {
        ContentValues values = new ContentValues();
        values.put("id", pack.id);
        values.put("data", gson.toJson(pack));
        DBHelper.db().insertWithOnConflict("sticker_packs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void delete(int id) {
        DBHelper.db().delete("sticker_packs", "id = ?", new String[]{String.valueOf(id)});
    }
}
