/*
 * Holds one bitmap together with the photofilters Filter used to preview it.
 */
package com.tortedex.beqbe.model;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Filter;

/**
 * A filter preview: the image and the filter to apply to it. The default filter changes nothing,
 * so an item without one shows the original image.
 */
public class ThumbnailItem {
    public Bitmap image;
    public Filter filter = new Filter();
}
