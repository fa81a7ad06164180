/*
 * Adds the same margins, given in dp, around every item of a list.
 */
package com.tortedex.beqbe.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the same margins, given in dp, around every item of a list.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int left, top, right, bottom;

    public SpacingItemDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Converts dp to pixels on each call: with left 4 and density 2.75, the left offset is
        // round(11.0) = 11 px. Margins of neighbouring items add up, so items with top 4 and
        // bottom 4 sit 8 dp apart.
        float density = view.getResources().getDisplayMetrics().density;
        outRect.set(Math.round(left * density), Math.round(top * density),
                Math.round(right * density), Math.round(bottom * density));
    }
}
