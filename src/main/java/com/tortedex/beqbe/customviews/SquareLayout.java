/*
 * Makes the layout square by measuring both axes with one of its two specs.
 */
package com.tortedex.beqbe.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout kept square: its side follows the width, or the height when cubeSizeByWidth is false
 * (horizontal rows).
 */
public class SquareLayout extends FrameLayout {
    private boolean cubeSizeByWidth = true;

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes effect at the next measure; this setter does not request a layout.
     */
    public void setCubeSizeByWidth(boolean cubeSizeByWidth) {
        this.cubeSizeByWidth = cubeSizeByWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sideSpec = cubeSizeByWidth ? widthMeasureSpec : heightMeasureSpec;
        // Passing one spec for both axes measures the layout and its children as if both sides had
        // that limit. With cubeSizeByWidth true and an exact width of 300 px, the layout becomes
        // 300 by 300 and the height spec is ignored.
        super.onMeasure(sideSpec, sideSpec);
    }
}
