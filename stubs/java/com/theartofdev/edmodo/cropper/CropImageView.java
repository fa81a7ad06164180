// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo:android-image-cropper),
// which no registry serves. Only the members the app calls: it shows the image in an ImageView, and
// rotates and crops the bitmap for real. It draws no crop handles; the crop rectangle is set in code
// and is the whole image by default. The "Async" calls post their work to the main looper.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends FrameLayout {

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {

        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        /** Why the crop failed, or null when it gave a bitmap. */
        public Exception getError() {
            return error;
        }
    }

    private final ImageView imageView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Bitmap bitmap;
    private Rect cropRect;
    private OnSetImageUriCompleteListener onSetImageUriCompleteListener;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        onSetImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    /** Loads the image (a file path for file: URIs, else the ContentResolver's stream) and tells the listener. */
    public void setImageUriAsync(final Uri uri) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    Bitmap loaded = decode(uri);
                    if (loaded == null) {
                        throw new IOException("Cannot decode image: " + uri);
                    }
                    setBitmap(loaded, new Rect(0, 0, loaded.getWidth(), loaded.getHeight()));
                } catch (Exception e) {
                    error = e;
                }
                if (onSetImageUriCompleteListener != null) {
                    onSetImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri, error);
                }
            }
        });
    }

    /**
     * Decodes at full size and ignores EXIF orientation, unlike the library, which samples large
     * images down and rotates them by their EXIF tag.
     */
    private Bitmap decode(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return BitmapFactory.decodeFile(uri.getPath());
        }
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private void setBitmap(Bitmap newBitmap, Rect newCropRect) {
        bitmap = newBitmap;
        cropRect = newCropRect;
        imageView.setImageBitmap(newBitmap);
    }

    /** Rotates the image by the given degrees (clockwise when positive); the crop rectangle turns with it. */
    public void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rect = new RectF(cropRect);
        matrix.mapRect(bounds);
        matrix.mapRect(rect);
        rect.offset(-bounds.left, -bounds.top);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Rect newCropRect = new Rect();
        rect.round(newCropRect);
        if (!newCropRect.intersect(0, 0, rotated.getWidth(), rotated.getHeight())) {
            newCropRect.set(0, 0, rotated.getWidth(), rotated.getHeight());
        }
        setBitmap(rotated, newCropRect);
    }

    /** The crop rectangle in the image's pixels, or null while no image is loaded. */
    public Rect getCropRect() {
        return cropRect == null ? null : new Rect(cropRect);
    }

    /** Sets the crop rectangle in the image's pixels; it is clipped to the image. */
    public void setCropRect(Rect rect) {
        if (bitmap == null || rect == null) {
            return;
        }
        Rect clipped = new Rect(rect);
        if (clipped.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            cropRect = clipped;
        }
    }

    /**
     * Crops the current image to the crop rectangle and hands the result to the crop listener; with
     * no image loaded the result carries an error instead.
     */
    public void getCroppedImageAsync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap cropped = bitmap == null ? null : Bitmap.createBitmap(bitmap,
                        cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                Exception error = cropped == null ? new IllegalStateException("No image to crop") : null;
                if (onCropImageCompleteListener != null) {
                    onCropImageCompleteListener.onCropImageComplete(CropImageView.this, new CropResult(cropped, error));
                }
            }
        });
    }
}
