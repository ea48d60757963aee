/*
 * Deletes every regular file of zero length directly inside the photo folder; subfolders and files
 * with content are left alone.
 */
package com.calnelin.peipei.util;

import com.calnelin.peipei.tools.StorageDirs;

import java.io.File;

/**
 * Removes the empty files a cancelled camera capture leaves in the photo folder.
 */
public class CacheCleaner {
    private static CacheCleaner instance;

    public static synchronized CacheCleaner getInstance() {
        if (instance == null) {
            instance = new CacheCleaner();
        }
        return instance;
    }

    public void clean() {
        File[] files = StorageDirs.getPhotoDir().listFiles();
        // listFiles returns null when the folder cannot be listed, and then nothing is deleted.
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.length() == 0) {
                    file.delete();
                }
            }
        }
    }
}
