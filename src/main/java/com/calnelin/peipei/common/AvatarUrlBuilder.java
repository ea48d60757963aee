package com.calnelin.peipei.common;

/**
 * Turns the avatar path the server stores into the address of the image.
 */
public class AvatarUrlBuilder {
    private static final String IMAGE_HOST = "https://img.dating.example/";

    public static String build(String path) {
        if (path == null || path.isEmpty() || path.contains("://")) {
            return path == null ? "" : path;
        }
        return IMAGE_HOST + path;
    }
}
