/*
 * A subclass that adds nothing: every constructor passes straight through, so measuring and
 * drawing are SquareImageView's.
 */
package com.tortedex.beqbe.customviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The square ImageView under the name the image and video rows use.
 */
public class SquareImageView2 extends SquareImageView {

    public SquareImageView2(Context context) {
        super(context);
    }

    public SquareImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
