package com.calnelin.peipei.adapter;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.peipei.model.Sticker;

import java.util.List;

/**
 * The page of one sticker pack: its stickers' previews; a tap hands the sticker to the listener.
 */
public class StickerPackPagerAdapter extends BaseAdapter {

    public interface OnStickerPackListener {
        void onStickerSelected(Sticker sticker);
    }

    private final List<Sticker> stickers;
    private final OnStickerPackListener listener;

    public StickerPackPagerAdapter(List<Sticker> stickers, OnStickerPackListener listener) {
        this.stickers = stickers;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object getItem(int position) {
        return stickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return stickers.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleDraweeView view = convertView != null ? (SimpleDraweeView) convertView : new SimpleDraweeView(parent.getContext());
        int size = parent.getResources().getDisplayMetrics().widthPixels / 4;
        view.setLayoutParams(new AbsListView.LayoutParams(size, size));
        final Sticker sticker = stickers.get(position);
        view.setImageURI(Uri.parse(sticker.previewUri));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStickerSelected(sticker);
                }
            }
        });
        return view;
    }
}
