// Stand-in for AndroidPhotoFilters' SampleFilters (com.zomato.photofilters, published as info.androidhive:imagefilters),
// which no registry serves. Only the factories the app calls; each is its own colour transform.
package com.zomato.photofilters;

import android.graphics.ColorMatrix;

import com.zomato.photofilters.imageprocessors.Filter;

/**
 * Each factory here builds its look from colour matrices, while the library's filters of these
 * names use its own sub-filters, such as tone curves, so the results differ.
 */
public final class SampleFilters {

    private SampleFilters() {
    }

    /** Brighter, with more contrast. */
    public static Filter getStarLitFilter() {
        return new Filter().addSubFilter(contrast(1.3f, 20));
    }

    /** Less colour, with a blue cast. */
    public static Filter getBlueMessFilter() {
        return new Filter().addSubFilter(saturation(0.6f)).addSubFilter(tint(0.9f, 0.95f, 1.2f));
    }

    /** Stronger colour, warmer. */
    public static Filter getAweStruckVibeFilter() {
        return new Filter().addSubFilter(saturation(1.5f)).addSubFilter(tint(1.1f, 1.05f, 0.9f));
    }

    /** A lime cast over a slightly flatter image. */
    public static Filter getLimeStutterFilter() {
        return new Filter().addSubFilter(contrast(0.9f, 10)).addSubFilter(tint(1.0f, 1.2f, 0.8f));
    }

    /** Darker and nearly grey, with a cold cast. */
    public static Filter getNightWhisperFilter() {
        return new Filter().addSubFilter(saturation(0.3f)).addSubFilter(contrast(1.1f, -40))
                .addSubFilter(tint(0.9f, 0.9f, 1.1f));
    }

    private static ColorMatrix saturation(float value) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(value);
        return matrix;
    }

    /** Scales each colour around mid-grey, then adds brightness. */
    private static ColorMatrix contrast(float scale, float brightness) {
        float shift = (1 - scale) * 128 + brightness;
        return new ColorMatrix(new float[] {
                scale, 0, 0, 0, shift,
                0, scale, 0, 0, shift,
                0, 0, scale, 0, shift,
                0, 0, 0, 1, 0});
    }

    private static ColorMatrix tint(float red, float green, float blue) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(red, green, blue, 1);
        return matrix;
    }
}
