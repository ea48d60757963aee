/*
 * Gives each item offsets, worked out from its adapter position and spanCount, so that the columns
 * share the horizontal spacing evenly and the rows are spaced apart vertically.
 */
package com.calnelin.peipei.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing around the items of a list or a grid of spanCount columns, in px.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int horizontalSpacing;
    private final int verticalSpacing;

    public SpacingItemDecoration(Context context, int spanCount, int horizontalSpacing, int verticalSpacing) {
        this.spanCount = spanCount;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // The multiplication comes before the integer division. With spacing 12 and spanCount 3,
        // columns get left/right 12/4, 8/8 and 4/12, so both edges and every gap between columns
        // come to 12.
        outRect.left = horizontalSpacing - column * horizontalSpacing / spanCount;
        outRect.right = (column + 1) * horizontalSpacing / spanCount;
        // Only the first row gets top spacing; after that each row's bottom spacing separates it
        // from the row below.
        outRect.top = position < spanCount ? verticalSpacing : 0;
        outRect.bottom = verticalSpacing;
    }
}
