package com.calnelin.peipei.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.peipei.R;
import com.calnelin.peipei.common.AvatarUrlBuilder;

import java.util.List;

/**
 * A list of user rows: avatar, nickname and a line under it.
 */
public abstract class UserRowAdapter<T> extends RecyclerView.Adapter<UserRowAdapter.Holder> {
    protected final List<T> items;

    public UserRowAdapter(List<T> items) {
        this.items = items;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final TextView nickname;
        final TextView desc;

        Holder(View view) {
            super(view);
            avatar = (SimpleDraweeView) view.findViewById(R.id.avatar);
            nickname = (TextView) view.findViewById(R.id.nickname);
            desc = (TextView) view.findViewById(R.id.desc);
        }

        public void show(String avatarUrl, String nickname, CharSequence desc) {
            avatar.setImageURI(Uri.parse(AvatarUrlBuilder.build(avatarUrl)));
            this.nickname.setText(nickname);
            this.desc.setText(desc);
        }
    }

    /** Fills the row for this item. */
    protected abstract void bind(Holder holder, T item);

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        bind(holder, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
