package com.calnelin.peipei.model;

/**
 * One built-in emoji: its image resource and the code that stands for it in message text.
 */
public class Emoji {
    public int reId;
    public String emojiCode;

    public Emoji(int reId, String emojiCode) {
        this.reId = reId;
        this.emojiCode = emojiCode;
    }
}
