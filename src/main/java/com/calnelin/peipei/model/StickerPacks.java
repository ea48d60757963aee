/*
 * A sticker pack: its id, name and preview URI, and the stickers it holds.
 */
package com.calnelin.peipei.model;

import java.util.List;

public class StickerPacks {
    public int id;
    public String name;
    public String previewUri;
    public List<Sticker> stickers;
}
