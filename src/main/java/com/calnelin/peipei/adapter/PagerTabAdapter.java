package com.calnelin.peipei.adapter;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnelin.peipei.R;
import com.nshmura.recyclertablayout.RecyclerTabLayout;

/**
 * One tab per page of the emoji panel, named by the page's title; a tap shows that page.
 */
public class PagerTabAdapter extends RecyclerTabLayout.Adapter<PagerTabAdapter.TabHolder> {

    public PagerTabAdapter(ViewPager viewPager) {
        super(viewPager);
    }

    static class TabHolder extends RecyclerView.ViewHolder {
        TabHolder(TextView view) {
            super(view);
        }
    }

    @Override
    public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView tab = new TextView(parent.getContext());
        tab.setPadding(32, 16, 32, 16);
        return new TabHolder(tab);
    }

    @Override
    public void onBindViewHolder(TabHolder holder, final int position) {
        TextView tab = (TextView) holder.itemView;
        CharSequence title = getViewPager().getAdapter().getPageTitle(position);
        tab.setText(title != null ? title : tab.getContext().getString(R.string.emoji));
        tab.setBackgroundColor(position == getCurrentIndicatorPosition() ? 0xFFDDDDDD : 0);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewPager().setCurrentItem(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return getViewPager().getAdapter().getCount();
    }
}
