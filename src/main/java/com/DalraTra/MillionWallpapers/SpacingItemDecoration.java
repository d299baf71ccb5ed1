package com.DalraTra.MillionWallpapers;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Puts the same space (given in dp) around every item of a RecyclerView. */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingItemDecoration(Context context, float dp) {
        // Converts dp to pixels, rounded; for example, 4 dp at density 2.75 gives 11 px.
        spacing = Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Both neighbours add their own spacing, so items sit twice the spacing apart, while the
        // outer edges get it once.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
