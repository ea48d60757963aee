/*
 * Binds each Follow to a shared user row: avatar, nickname, and a followed-at line. The line shows
 * createTime formatted as year-month-day hour:minute through UserRowAdapter's holder.
 */
package com.calnelin.peipei.adapter;

import android.text.format.DateFormat;

import com.calnelin.peipei.R;
import com.calnelin.peipei.model.Follow;

import java.util.List;

public class FollowAdapter extends UserRowAdapter<Follow> {
    public FollowAdapter(List<Follow> follows) {
        super(follows);
    }

    @Override
    protected void bind(Holder holder, Follow follow) {
        holder.show(follow.avatarUrl, follow.nickname, holder.itemView.getContext().getString(R.string.followed_at,
                DateFormat.format("yyyy-MM-dd HH:mm", follow.createTime)));
    }
}
