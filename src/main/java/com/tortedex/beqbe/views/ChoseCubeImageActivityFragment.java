/*
 * Lets the user crop, rotate and filter one picture, and hands the result to the host through
 * ImageEditListener. On creation the picture at the file_path argument is downsampled and scaled
 * for a 1920 by 1080 box in its orientation, rotated, and saved; the resulting path is kept in
 * filePath and its decode in originalBitmap. The view shows the picture in a CropImageView and
 * builds a row of filter previews from originalBitmap. applyFilter, the CubeTouchListener
 * callback, filters the file at filePath, saves a new file and loads it while keeping the crop
 * rect. Cropping saves the cropped bitmap under the app's files directory and reports its path,
 * with a progress dialog fragment shown while the crop runs.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zomato.photofilters.SampleFilters;

import com.tortedex.beqbe.adapters.ThumbnailAdapter;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.decoration.ThumbnailSpacingDecoration;
import com.tortedex.beqbe.interfaces.CubeTouchListener;
import com.tortedex.beqbe.model.ThumbnailItem;
import com.tortedex.beqbe.model.ThumbnailsManager;
import com.tortedex.beqbe.utils.DisplayUtils;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.List;

public class ChoseCubeImageActivityFragment extends Fragment implements CubeTouchListener.Callback {

    static {
        // Loads the photo filter library's native code once, when the class is initialised.
        System.loadLibrary("NativeImageProcessor");
    }

    /**
     * Implemented by the host activity; onAttach rejects any other host.
     */
    public interface ImageEditListener {
        void showCameraFragment();
        void onImageEdited(String imagePath);
    }

    @BindView(R.id.crop_image_view) CropImageView mCropView;
    @BindView(R.id.recycler_view) RecyclerView recyclerView;

    private ImageEditListener imageEditListener;

    /**
     * Full-size decode of the prepared picture, shared by every filter preview.
     */
    private Bitmap originalBitmap;
    /**
     * Crop selection saved before a filter reloads the image, and restored once the new image has
     * loaded.
     */
    private Rect cropRect;
    /**
     * Path of the picture being edited; loadScaledImage replaces it with the prepared copy.
     */
    private String filePath;
    private Unbinder unbinder;

    public ChoseCubeImageActivityFragment() {
    }

    private void loadThumbnails() {
        // Posted, so the previews are built after onCreateView has returned and the RecyclerView
        // is set up.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // A picture that could not be read has no filter previews.
                if (originalBitmap == null) return;
                // The six previews share originalBitmap. The first has no filter and stands for
                // the original, and each of the others gets one sample filter.
                ThumbnailItem tI = new ThumbnailItem();
                ThumbnailItem tI1 = new ThumbnailItem();
                ThumbnailItem tI2 = new ThumbnailItem();
                ThumbnailItem tI3 = new ThumbnailItem();
                ThumbnailItem tI4 = new ThumbnailItem();
                ThumbnailItem tI5 = new ThumbnailItem();

                tI.image = originalBitmap;
                tI1.image = originalBitmap;
                tI2.image = originalBitmap;
                tI3.image = originalBitmap;
                tI4.image = originalBitmap;
                tI5.image = originalBitmap;

                // ThumbnailsManager is used through static methods, so it is cleared first or the
                // previews of an earlier picture would remain.
                ThumbnailsManager.clearThumbs();
                ThumbnailsManager.addThumb(tI); // Original Image

                tI1.filter = SampleFilters.getStarLitFilter();
                ThumbnailsManager.addThumb(tI1);

                tI2.filter = SampleFilters.getBlueMessFilter();
                ThumbnailsManager.addThumb(tI2);

                tI3.filter = SampleFilters.getAweStruckVibeFilter();
                ThumbnailsManager.addThumb(tI3);

                tI4.filter = SampleFilters.getLimeStutterFilter();
                ThumbnailsManager.addThumb(tI4);

                tI5.filter = SampleFilters.getNightWhisperFilter();
                ThumbnailsManager.addThumb(tI5);

                List<ThumbnailItem> thumbs = ThumbnailsManager.processThumbs(getContext());

                ThumbnailAdapter adapter = new ThumbnailAdapter(thumbs);
                recyclerView.setAdapter(adapter);

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Arguments survive recreation, so onCreate reads the path back from them.
     */
    public static ChoseCubeImageActivityFragment newInstance(String filePath) {
        ChoseCubeImageActivityFragment fragment = new ChoseCubeImageActivityFragment();
        Bundle args = new Bundle();

        args.putString("file_path", filePath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Prepares a smaller, upright copy of the picture. The box is 1920 by 1080 for landscape and
     * 1080 by 1920 for portrait or square, chosen from the stored size before rotation. The decode
     * is shrunk by DisplayUtils' inSampleSize, rotated by the angle DisplayUtils returns, then
     * scaled so its height equals the box height: a rotated 960 by 540 bitmap gets ratio 1080 /
     * 540 = 2 and becomes 1920 by 1080. If decoding fails, filePath is left unchanged.
     */
    private void loadScaledImage (File imageFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        int maxWidth = 1920;
        int maxHeight = 1080;
        if(height>=width) {
            maxWidth = 1080;
            maxHeight = 1920;
        }
        options.inJustDecodeBounds = false;

        int rotation = DisplayUtils.getImageRotation(imageFile, getContext());
        options.inSampleSize = DisplayUtils.calculateInSampleSize(options, maxWidth, maxHeight);
        options.inDither = true;
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap scaled = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        if (scaled != null) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            Bitmap b2 = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), m, true);
            // The ratio can exceed 1, so small pictures are enlarged too.
            float ratio = (float) maxHeight / (float) b2.getHeight();

            int finalWidth = Math.round((float) b2.getWidth() * ratio);
            int finalHeight = Math.round((float) b2.getHeight() * ratio);
            b2 = Bitmap.createScaledBitmap(b2, finalWidth, finalHeight, true);

            // The bitmap is saved under the source file's path, and filePath takes the path of the
            // returned file.
            File savedFile = DisplayUtils.saveBitmap (b2, imageFile.getAbsolutePath());
            filePath = savedFile.getPath();
        }
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        // A host that does not implement ImageEditListener fails when the fragment is attached.
        if (context instanceof ImageEditListener) {
            imageEditListener = (ImageEditListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ImageEditListener");
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments ()!= null) {
            filePath = getArguments().getString("file_path");
            // Decoded after loadScaledImage, so it comes from the prepared copy when that step
            // succeeded, at that copy's full size.
            loadScaledImage(new File(filePath));
            originalBitmap = BitmapFactory.decodeFile(filePath);
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chose_cube_image, container, false);
        // Keeps the Unbinder so onDestroyView can release the bound views.
        unbinder = ButterKnife.bind(this, rootView);

        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext());
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        horizontalLayoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(horizontalLayoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addItemDecoration(new ThumbnailSpacingDecoration());

        // The touch listener reports back to this fragment as its Callback; applyFilter is the
        // callback method implemented here.
        recyclerView.addOnItemTouchListener(
            new CubeTouchListener(getContext(), this)
        );

        loadThumbnails();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onDetach () {
        super.onDetach();
        // Cleared so crop results are not sent to a detached host; the callbacks check for null.
        imageEditListener = null;
    }

    /**
     * Removes the dialog that showProgressDialog added under the tag ProgressDialog. Nothing
     * happens when the fragment is not added, has no manager, or no dialog is present.
     */
    public void dismissProgressDialog () {
        if (!isAdded()) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        ProgressDialogFragment progressDialog =
                (ProgressDialogFragment) fm.findFragmentByTag("ProgressDialog");
        if (progressDialog != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(progressDialog);
            fragmentTransaction.commit();
        }
    }

    /**
     * Runs from onViewCreated once mCropView is bound. It loads the image at filePath into the
     * crop view and registers two listeners: one restores the saved crop rect after each load, and
     * the other saves and reports the cropped picture.
     */
    public void setupCropListeners () {
        mCropView.setImageUriAsync(Uri.fromFile(new File(filePath)));
        mCropView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
            @Override
            public void onSetImageUriComplete(CropImageView cropImageView,
                                              Uri uri, Exception error) {
                dismissProgressDialog();

                // Only applyFilter sets cropRect, so the first load keeps the crop view's default
                // selection.
                if (cropRect != null) {
                    mCropView.setCropRect(cropRect);
                }
            }
        });
        mCropView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView cropImageView,
                                            CropImageView.CropResult result) {
                // A failed crop gives no picture to pass on; the editor stays open.
                if (result.getError() != null) {
                    dismissProgressDialog();
                    return;
                }

                // Each crop gets a new file in the app's files directory, named by the current
                // time in milliseconds.
                String outputPath = getActivity().getFilesDir().getPath() +
                        File.separator + System.currentTimeMillis () + ".jpg";
                Bitmap processedBitmap = result.getBitmap();
                File file = DisplayUtils.saveBitmap(processedBitmap, outputPath);

                // The dialog is dismissed before the host is told, since the host then finishes
                // the activity.
                dismissProgressDialog();

                if (imageEditListener != null) {
                    imageEditListener.onImageEdited(file.getPath());
                }
            }
        });
    }

    @OnClick (R.id.btn_cancel)
    void cancelEdition () {
        if (imageEditListener != null) {
            // The host replaces this editor with a new camera fragment.
            imageEditListener.showCameraFragment();
        }
    }

    @OnClick (R.id.btn_crop_flip)
    void cropImage () {
        // The dialog stays until the crop-complete listener dismisses it, on success or on error.
        showProgressDialog();
        mCropView.getCroppedImageAsync();
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupCropListeners ();
    }

    public void showProgressDialog () {
        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(progressDialog, "ProgressDialog");
        fragmentTransaction.commit();
    }

    @OnClick (R.id.btn_rotate_left)
    void rotateLeft () {
        // Rotation changes only the crop view's image; the file at filePath stays as it is.
        mCropView.rotateImage(-90);
    }

    @OnClick (R.id.btn_rotate_right)
    void rotateRight () {
        mCropView.rotateImage(90);
    }

    @Override
    public void applyFilter(com.zomato.photofilters.imageprocessors.Filter filter) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        Bitmap outputImage = filter.processFilter(bitmap);

        // save filtered image to a new file in the app's files directory
        File saved = DisplayUtils.saveBitmap(outputImage, getActivity().getFilesDir().getPath() +
            File.separator + System.currentTimeMillis() + ".jpg");

        cropRect = mCropView.getCropRect();
        mCropView.setImageUriAsync(Uri.fromFile(saved));
    }
}
