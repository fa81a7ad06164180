/*
 * Static two-stage buffer shared by the whole process. addThumb queues items, processThumbs scales
 * and filters each one into a second list, and clearThumbs resets both lists. Callers must clear
 * the buffer before building a new set.
 */
package com.tortedex.beqbe.model;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects filter previews and renders them as small thumbnails.
 */
public class ThumbnailsManager {
    private static final int THUMB_SIZE_DP = 80;
    private static List<ThumbnailItem> filterThumbs = new ArrayList<>();
    private static List<ThumbnailItem> processedThumbs = new ArrayList<>();

    public static void addThumb(ThumbnailItem thumbnailItem) {
        filterThumbs.add(thumbnailItem);
    }

    /**
     * Scales each added image to a thumbnail of its own, then applies its filter to it.
     */
    public static List<ThumbnailItem> processThumbs(Context context) {
        // Converts 80 dp to pixels. For example, density 2.0 gives 160 and density 1.5 gives 120.
        int size = Math.round(THUMB_SIZE_DP * context.getResources().getDisplayMetrics().density);
        for (ThumbnailItem thumb : filterThumbs) {
            // Width and height are equal, so the aspect ratio is not kept. The item's own image
            // field is overwritten, so it no longer holds the full-size bitmap.
            thumb.image = Bitmap.createScaledBitmap(thumb.image, size, size, false);
            thumb.image = thumb.filter.processFilter(thumb.image);
            // Items are appended. Calling this again without clearThumbs lists every item twice
            // and scales the already-scaled images again.
            processedThumbs.add(thumb);
        }
        return processedThumbs;
    }

    public static void clearThumbs() {
        // New lists are made instead of calling clear(), so a list that processThumbs returned
        // earlier keeps its contents.
        filterThumbs = new ArrayList<>();
        processedThumbs = new ArrayList<>();
    }
}
