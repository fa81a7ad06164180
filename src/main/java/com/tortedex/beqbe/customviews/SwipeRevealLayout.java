/*
 * A plain FrameLayout with only pass-through constructors. How the delete area and the content
 * stack comes from the order of its children, and later children are drawn on top.
 */
package com.tortedex.beqbe.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Row container holding the delete area and the row's main content.
 */
public class SwipeRevealLayout extends FrameLayout {

    public SwipeRevealLayout(Context context) {
        super(context);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
