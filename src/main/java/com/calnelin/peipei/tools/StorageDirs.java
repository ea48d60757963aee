package com.calnelin.peipei.tools;

import android.content.Context;
import android.os.Environment;

import com.calnelin.peipei.util.UserSession;

import java.io.File;

/**
 * Where chat media lives: image, voice and photo folders under the app's external files folder.
 */
public class StorageDirs {

    private static File dir(String name) {
        Context context = UserSession.getContext();
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    public static File getImageDir() {
        return dir("image");
    }

    public static File getVoiceDir() {
        return dir("voice");
    }

    public static File getPhotoDir() {
        return dir("photo");
    }

    /** Free space of the media folders, in MB. */
    public static long getAvailableSpace() {
        return dir("").getUsableSpace() / (1024 * 1024);
    }

    public static boolean isMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
