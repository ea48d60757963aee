/*
 * Supplies ViewPager pages from a pack list owned by the caller, where a null entry means the
 * emoji page. instantiateItem builds each page fresh, either an EmojiconView or a four-column grid
 * of the pack's stickers, and destroyItem removes it. Setting either listener refreshes the pager,
 * so pages built earlier are rebuilt with the new listener.
 */
package com.calnelin.peipei.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.calnelin.peipei.model.StickerPacks;

import java.util.List;

/**
 * The pages of the emoji panel: page 0 (a null entry) the emoji grid, then one page per sticker
 * pack.
 */
public class EmojiconPagerAdapter extends PagerAdapter {
    /**
     * The caller's list itself, not a copy; after changing it the caller must call
     * notifyDataSetChanged.
     */
    private final List<StickerPacks> stickerPacks;
    private EmojiconView.OnEmojiconClickListener emojiconClickListener;
    private StickerPackPagerAdapter.OnStickerPackListener stickerPackListener;

    public EmojiconPagerAdapter(List<StickerPacks> stickerPacks) {
        this.stickerPacks = stickerPacks;
    }

    public void setOnEmojiconClickListener(EmojiconView.OnEmojiconClickListener listener) {
        emojiconClickListener = listener;
        // Needed because listeners are passed into pages when they are built; with POSITION_NONE,
        // the refresh recreates every page.
        notifyDataSetChanged();
    }

    public void setOnStickerPackListener(StickerPackPagerAdapter.OnStickerPackListener listener) {
        stickerPackListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One page per entry, the null emoji entry included.
        return stickerPacks.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object returned by instantiateItem is the page view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        StickerPacks pack = stickerPacks.get(position);
        View page;
        if (pack == null) {
            page = new EmojiconView(container.getContext(), emojiconClickListener);
        } else {
            GridView grid = new GridView(container.getContext());
            grid.setNumColumns(4);
            // The grid gets the listener held at this moment, which is why a listener change
            // rebuilds the pages.
            grid.setAdapter(new StickerPackPagerAdapter(pack.stickers, stickerPackListener));
            page = grid;
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** Pages are made again after a change, so they follow the packs' new positions. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /** The pack's name; null for the emoji page. */
    @Override
    public CharSequence getPageTitle(int position) {
        StickerPacks pack = stickerPacks.get(position);
        return pack == null ? null : pack.name;
    }
}
