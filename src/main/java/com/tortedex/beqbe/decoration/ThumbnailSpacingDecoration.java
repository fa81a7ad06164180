/*
 * Spaces the filter thumbnails evenly, with the same gap at the strip's start.
 */
package com.tortedex.beqbe.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Fixed gap of 8 dp before the first filter thumbnail and after each one.
 */
public class ThumbnailSpacingDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int space = Math.round(8 * view.getResources().getDisplayMetrics().density);
        // Every item gets a right gap, so neighbours are 8 dp apart rather than 16; only position
        // 0 also gets a left gap. At density 2.625, 8 dp is round(21.0) = 21 px.
        outRect.right = space;
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.left = space;
        }
    }
}
