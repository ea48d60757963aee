/*
 * An image's id and URL, together with its width and height.
 */
package com.calnelin.peipei.model;

public class Picture {
    public int id;
    public String url;
    public int width;
    public int height;
}
