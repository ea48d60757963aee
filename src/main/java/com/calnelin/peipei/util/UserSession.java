package com.calnelin.peipei.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.calnelin.peipei.db.dao.MessageDao;
import com.calnelin.peipei.model.User;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's context and the signed-in user, kept across starts as JSON in preferences.
 */
public class UserSession {
    /** The user whose chat is open and resumed, -1 when none. */
    public static int currentChatUserId = -1;

    private static Context context;
    private static User currentUser;
    private static String currentPage;
    private static ExecutorService executor;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
        currentUser = new Gson().fromJson(prefs().getString("user", null), User.class);
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static Context getContext() {
        return context;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(User user) {
        currentUser = user;
        prefs().edit().putString("user", new Gson().toJson(user)).apply();
    }

    public static String createUniqueId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A chat is unlocked once that user has written to this one.
     */
    public static boolean isChatUnlocked(int uid) {
        return MessageDao.hasMessageFrom(String.valueOf(uid));
    }

    public static String getAppPackageName() {
        return context.getPackageName();
    }

    public static int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The resumed screen's class name, null while no screen of the app is resumed. */
    public static String getCurrentPage() {
        return currentPage;
    }

    public static void setCurrentPage(String page) {
        currentPage = page;
    }

    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
        return executor;
    }
}
