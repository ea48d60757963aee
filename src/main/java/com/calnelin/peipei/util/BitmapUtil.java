package com.calnelin.peipei.util;

import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtil {

    /** Reads only the size and type of the image. */
    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** A GIF is sent as it is, so it keeps its frames. */
    public static ImageFile prepareGif(String path) {
        return new ImageFile(path, new File(path).length(), true);
    }

    public static ImageFile prepareImage(String path) {
        return new ImageFile(path, new File(path).length(), false);
    }
}
