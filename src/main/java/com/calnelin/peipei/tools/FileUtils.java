package com.calnelin.peipei.tools;

public class FileUtils {
    /** The part after the last dot of the name, "" when there is none. */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 || dot < fileName.lastIndexOf('/') ? "" : fileName.substring(dot + 1);
    }
}
