/*
 * Provides a grid of the built-in emoji and a static helper that turns emoji codes in text into
 * images. Both read one shared list built from two resource arrays, codes and drawables, paired by
 * index. A tap on a cell passes the Emoji at that position to the listener, if there is one.
 */
package com.calnelin.peipei.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.calnelin.peipei.R;
import com.calnelin.peipei.model.Emoji;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of built-in emoji (resources emoji_codes and emoji_images); a tap hands the emoji to
 * the listener.
 */
public class EmojiconView extends GridView {
    /**
     * Shared by every grid and every emojify call; filled once under the class lock.
     */
    private static List<Emoji> cachedEmojis;

    public interface OnEmojiconClickListener {
        void insertEmoji(Emoji emoji);
    }

    public EmojiconView(Context context, final OnEmojiconClickListener listener) {
        super(context);
        final List<Emoji> emojis = getEmojis(context);
        // Seven emoji per row.
        setNumColumns(7);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return emojis.size();
            }

            @Override
            public Object getItem(int position) {
                return emojis.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when one is offered. The padding of 12 is in raw pixels,
                // not dp.
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(parent.getContext());
                view.setImageResource(emojis.get(position).reId);
                view.setPadding(12, 12, 12, 12);
                return view;
            }
        });
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a null listener, taps do nothing.
                if (listener != null) {
                    listener.insertEmoji(emojis.get(position));
                }
            }
        });
    }

    /** The emoji set, read from the resources once: every text row of a chat looks it up. */
    private static synchronized List<Emoji> getEmojis(Context context) {
        if (cachedEmojis == null) {
            String[] codes = context.getResources().getStringArray(R.array.emoji_codes);
            // The TypedArray is recycled once read, after the loop.
            TypedArray images = context.getResources().obtainTypedArray(R.array.emoji_images);
            cachedEmojis = new ArrayList<>();
            for (int i = 0; i < codes.length; i++) {
                // getResourceId returns 0 for an entry that is not a resource. The pairing is by
                // index, so both arrays must keep the same order.
                cachedEmojis.add(new Emoji(images.getResourceId(i, 0), codes[i]));
            }
            images.recycle();
        }
        return cachedEmojis;
    }

    /** The text with each emoji code shown as its image, size px square. */
    public static CharSequence emojify(Context context, String text, int size) {
        SpannableString spannable = new SpannableString(text);
        for (Emoji emoji : getEmojis(context)) {
            // Restarting one character past each match finds every occurrence, overlapping ones
            // included; for example, ":)" in "a:):)" matches at 1 and 3.
            for (int start = text.indexOf(emoji.emojiCode); start >= 0; start = text.indexOf(emoji.emojiCode, start + 1)) {
                // Fetched again for each match, so each span gets its own drawable with its own
                // bounds.
                Drawable drawable = context.getResources().getDrawable(emoji.reId, null);
                drawable.setBounds(0, 0, size, size);
                // ALIGN_BASELINE sits the image's bottom on the text baseline, and the span covers
                // exactly the code's characters.
                spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start,
                        start + emoji.emojiCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
