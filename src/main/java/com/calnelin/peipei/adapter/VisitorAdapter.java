package com.calnelin.peipei.adapter;

import android.text.format.DateFormat;

import com.calnelin.peipei.R;
import com.calnelin.peipei.model.Visitors;

import java.util.List;

public class VisitorAdapter extends UserRowAdapter<Visitors> {
    public VisitorAdapter(List<Visitors> visitors) {
        super(visitors);
    }

    @Override
    protected void bind(Holder holder, Visitors visitor) {
        holder.show(visitor.avatarUrl, visitor.nickname, holder.itemView.getContext().getString(R.string.visited_at,
                DateFormat.format("yyyy-MM-dd HH:mm", visitor.createTime)));
    }
}
