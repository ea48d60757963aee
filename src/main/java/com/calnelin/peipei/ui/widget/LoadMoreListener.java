package com.calnelin.peipei.ui.widget;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end, once per page, and again only
 * after that page has grown the list.
 */
public abstract class LoadMoreListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 2;
    private int page = 1;
    private int previousTotal = 0;
    private boolean loading = true;

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int total = layoutManager.getItemCount();
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        if (!loading && total > 0 && layoutManager.findLastVisibleItemPosition() >= total - 1 - THRESHOLD) {
            loading = true;
            page++;
            onLoadMore(page);
        }
    }

    /** Back to page 1, as when the list is loaded again. */
    public void reset() {
        page = 1;
        previousTotal = 0;
        loading = true;
    }
}
