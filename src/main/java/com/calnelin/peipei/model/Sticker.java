/*
 * One sticker: its id, the id of its pack, and three image URIs.
 */
package com.calnelin.peipei.model;

public class Sticker {
    public int id;
    public int packId;
    public String uri;
    public String animatedUri;
    public String previewUri;
}
