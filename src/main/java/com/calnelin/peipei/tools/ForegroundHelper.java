package com.calnelin.peipei.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small flags and sizes kept across starts, and whether a screen of the app is in front.
 */
public class ForegroundHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("foreground", Context.MODE_PRIVATE);
    }

    /** True while the given page (UserSession.getCurrentPage) is a resumed screen of the app. */
    public static boolean isForeground(String page) {
        return page != null;
    }

    public static void saveKeyboardHeight(Context context, int height) {
        prefs(context).edit().putInt("keyboard_height", height).apply();
    }

    public static int getKeyboardHeight(Context context) {
        return prefs(context).getInt("keyboard_height", 0);
    }

    public static boolean isLikeGuideShown(Context context) {
        return prefs(context).getBoolean("like_guide", false);
    }

    public static void setLikeGuideShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean("like_guide", shown).apply();
    }

    public static boolean isDislikeGuideShown(Context context) {
        return prefs(context).getBoolean("dislike_guide", false);
    }

    public static void setDislikeGuideShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean("dislike_guide", shown).apply();
    }
}
