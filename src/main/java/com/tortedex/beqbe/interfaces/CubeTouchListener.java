/*
 * Watches touches on the strip through a GestureDetector. On a single tap over a child, it reads
 * that child's ThumbnailItem from the adapter and passes its filter to the callback. It never
 * consumes a touch, so scrolling and the RecyclerView's other handling go on as usual.
 */
package com.tortedex.beqbe.interfaces;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.ThumbnailAdapter;
import com.zomato.photofilters.imageprocessors.Filter;

/**
 * Watches the filter thumbnail strip: a single tap on a thumbnail hands that thumbnail's filter to
 * the Callback. The strip's adapter must be a ThumbnailAdapter.
 */
public class CubeTouchListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector gestureDetector;
    private final Callback callback;

    public interface Callback {
        void applyFilter(Filter filter);
    }

    public CubeTouchListener(Context context, Callback callback) {
        this.callback = callback;
        // Returning true from onSingleTapUp is what makes the detector report true on a tap's up
        // event; the other gestures report false here.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The child is looked up at the event's own coordinates, so the up position of the tap
        // picks the thumbnail.
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (gestureDetector.onTouchEvent(e) && child != null) {
            ThumbnailAdapter adapter = (ThumbnailAdapter) rv.getAdapter();
            callback.applyFilter(adapter.getItem(rv.getChildAdapterPosition(child)).filter);
        }
        // Returning false leaves every event, the tap included, to the RecyclerView.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
