/*
 * Turns raw touches on a RecyclerView into row taps for an ItemClickListener. Every event the
 * RecyclerView offers for interception goes to a GestureDetector. The detector's single-tap
 * callback finds the child view under the touch point and reports that child's adapter position.
 */
package com.tortedex.beqbe.interfaces;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a single tap on a row of the given RecyclerView to its ItemClickListener. Touches are
 * only watched, never consumed.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView,
                                 final ItemClickListener clickListener) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap on empty space between or past the rows finds no child, so nothing is
                // reported.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    // The listener gets whatever getChildAdapterPosition returns, including
                    // RecyclerView.NO_POSITION for a row that has no adapter position.
                    clickListener.onItemClick(recyclerView.getChildAdapterPosition(child));
                }
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning false leaves every touch to the RecyclerView and its rows, so scrolling keeps
        // working; because of this, onTouchEvent below is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
