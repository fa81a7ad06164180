/*
 * Stateless static helpers shared by the screens for pixel sizes, the device locale, uri
 * extensions, writing streams and bitmaps to files, and preparing photos for decoding. No state is
 * kept between calls. getLocale and getDeviceLanguage both read the same first configuration
 * locale through getDeviceLocale, so they always describe one locale. getImageRotation and
 * calculateInSampleSize serve image loading: one gives the turn to apply, the other the scale to
 * decode at.
 */
package com.tortedex.beqbe.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.os.ConfigurationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Static helpers for sizes, the device locale, files and images.
 */
public class DisplayUtils {

    /**
     * The density comes from the system resources, not from any context, and the product is
     * rounded before the cast. For example, 96 dp at density 2.625 gives 252.0, so 252 px; 1.5 dp
     * at density 1.0 gives 2, because Math.round rounds halves up.
     */
    public static int dpToPx(double dp) {
        return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The status bar height in pixels, or 0 when the system names none.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such resource, which is why only a
        // positive id is looked up.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    private static Locale getDeviceLocale(Context context) {
        // Index 0 is the first locale of the current configuration's locale list.
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    /**
     * The device locale, e.g. "es_ES".
     */
    public static String getLocale(Context context) {
        return getDeviceLocale(context).toString();
    }

    /**
     * The device language, e.g. "es".
     */
    public static String getDeviceLanguage(Context context) {
        return getDeviceLocale(context).getLanguage();
    }

    /**
     * The extension for the uri's MIME type (content uris) or its path, e.g. "jpg"; null if
     * unknown.
     */
    public static String getFileExtension(Context context, Uri uri) {
        // Content uris are mapped through the MIME type the resolver reports; when getType gives
        // null, the result is null.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(context.getContentResolver().getType(uri));
        }
        // Other uris, such as file uris, take the extension from the uri text itself.
        return MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    }

    /**
     * Copies the whole stream into the file and closes the stream.
     */
    public static void copyStreamToFile(InputStream in, File file) throws IOException {
        // Binding the given stream in the try header means it is closed too, even when a read or
        // write throws; an existing file is overwritten.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            // Only the count that read reports is written from each 8192-byte chunk, and -1 ends
            // the loop at the end of the stream.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG to the path and returns that file. A write error is logged.
     */
    public static File saveBitmap(Bitmap bitmap, String path) {
        // The File is returned whether or not the write succeeded; a failure only reaches the log.
        File file = new File(path);
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("DisplayUtils", "Cannot save " + path, e);
        }
        return file;
    }

    /**
     * The clockwise rotation in degrees that the image's EXIF orientation asks for.
     */
    public static int getImageRotation(File file, Context context) {
        try {
            // A missing orientation tag reads as ORIENTATION_NORMAL and so gives 0.
            int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Normal, undefined, flipped and transposed orientations all give 0.
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file also gives 0, so the caller leaves the image unturned.
            return 0;
        }
    }

    /**
     * The largest power of two that keeps the decoded image at least maxWidth by maxHeight.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth,
                                            int maxHeight) {
        // options must already hold outWidth and outHeight from a bounds-only decode. The factor
        // doubles while the next halving still meets both limits. For 4000x3000 with limits
        // 1000x1000: 2000x1500 fits, so 2; then 1000x750 is under the height limit, so 2 is
        // returned and the decode comes out at 2000x1500.
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= maxWidth
                && options.outHeight / (inSampleSize * 2) >= maxHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
