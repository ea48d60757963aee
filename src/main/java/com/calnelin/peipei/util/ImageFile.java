/*
 * Built by BitmapUtil's prepare methods; holds a path, the file's length in bytes and a GIF flag.
 */
package com.calnelin.peipei.util;

/**
 * An image ready to send.
 */
public class ImageFile {
    public String path;
    public long size;
    public boolean isGif;

    public ImageFile(String path, long size, boolean isGif) {
        this.path = path;
        this.size = size;
        this.isGif = isGif;
    }
}
