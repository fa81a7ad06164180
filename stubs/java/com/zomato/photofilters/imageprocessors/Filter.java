// Stand-in for AndroidPhotoFilters' Filter (com.zomato.photofilters, published as info.androidhive:imagefilters),
// which no registry serves. Pure Java, no native library: the filter is a chain of colour matrices,
// applied pixel by pixel to a copy of the bitmap.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

public class Filter {

    private final ColorMatrix matrix = new ColorMatrix();

    public Filter() {
    }

    /** Adds a step, applied after the steps added before it. */
    public Filter addSubFilter(ColorMatrix step) {
        matrix.postConcat(step);
        return this;
    }

    /** Returns a filtered copy of the given bitmap; the input is left as it was. */
    public Bitmap processFilter(Bitmap inputImage) {
        int width = inputImage.getWidth();
        int height = inputImage.getHeight();
        int[] pixels = new int[width * height];
        inputImage.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] m = matrix.getArray();
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = p >>> 24;
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            int nr = clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]);
            int ng = clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]);
            int nb = clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]);
            int na = clamp(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]);
            pixels[i] = (na << 24) | (nr << 16) | (ng << 8) | nb;
        }
        Bitmap output = inputImage.copy(Bitmap.Config.ARGB_8888, true);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    private static int clamp(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : Math.round(value);
    }
}
