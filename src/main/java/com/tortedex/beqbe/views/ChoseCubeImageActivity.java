/*
 * Swaps one fragment at a time into root_layout, starting with the camera and moving to the editor
 * once a photo is saved. It finishes with RESULT_OK plus image_path, with RESULT_CANCELED, or with
 * 1114. The editor reaches back through ImageEditListener to reopen the camera or to deliver the
 * edited path.
 */
package com.tortedex.beqbe.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.tortedex.beqbe.canalsenior.R;

/**
 * Hosts the camera and edit fragments in root_layout and returns the edited image path as its
 * result. A saved photo goes to the edit fragment and a gallery pick goes back to the caller as
 * result 1114; the other camera callbacks do nothing here.
 */
public class ChoseCubeImageActivity extends AppCompatActivity
        implements CubeFragmentCamera.CameraListener,
                    ChoseCubeImageActivityFragment.ImageEditListener {

    /**
     * Created on the first showProgress call and reused afterwards.
     */
    private ProgressDialog progressDialog;

    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
        }
    }

    protected void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        // Not cancelable, so the back key cannot dismiss the spinner.
        progressDialog.setCancelable(false);
        // Skipped when the dialog is already visible, so repeated calls leave a single spinner.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void cancelEdition2 () {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onGalleryPick(final String filePath) {
        // The caller (EditProfileActivity) turns result 1114 into a gallery pick of its own.
        setResult(1114);
        finish();
    }

    @Override
    public void onCameraOpened() {
    }

    @Override
    public void onCameraClosed() {
    }

    @Override
    public void onPhotoSaved(String filePath, String rotation, String cropRectStr) {
        // The rotation and crop values are not used; the editor receives only the saved file.
        showEditFragment(filePath);
    }

    @Override
    public void onCameraError(String errorMsg, String errorUri) {
    }

    @Override
    public void onFlashModeChanged(int flashMode) {
    }

    @Override
    public void onCameraPermissionDenied() {
    }

    @Override
    public void showCameraFragment () {
        CubeFragmentCamera cameraFragment = CubeFragmentCamera.newInstance(false, true);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Every fragment here uses the tag cameraFrag, so that tag names whichever fragment is
        // currently shown.
        ft.replace(R.id.root_layout, cameraFragment, "cameraFrag");
        ft.commit();
    }

    @Override
    public void showEditFragment(String filePath) {
        ChoseCubeImageActivityFragment editFragment = ChoseCubeImageActivityFragment.newInstance(filePath);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.root_layout, editFragment, "cameraFrag");
        ft.commit();
    }

    @Override
    public void showCropFragment(String cropRect) {
        ChoseCubeImageActivityFragment cropFragment = ChoseCubeImageActivityFragment.newInstance(cropRect);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.root_layout, cropFragment, "cameraFrag");
        ft.commit();
    }

    @Override
    public void onImageEdited (String imagePath) {
        // The launching intent is reused as the result data, so its extras go back along with
        // image_path.
        Intent data = getIntent();
        data.putExtra("image_path", imagePath);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_cube_image);
        View decorView = getWindow().getDecorView();
        // Hides the status bar while the user picks an image.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        ButterKnife.bind(this);

        // On a fresh start the camera fragment is added. After recreation the fragment manager has
        // already restored the shown fragment, and it is replaced with itself under the cameraFrag
        // tag.
        if (savedInstanceState == null) {
            CubeFragmentCamera cameraFragment = CubeFragmentCamera.newInstance(false, true);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.root_layout, cameraFragment, "cameraFrag");
            ft.commit();
        } else {

            Fragment camFrag = getSupportFragmentManager().findFragmentById(R.id.root_layout);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.root_layout, camFrag, "cameraFrag");
            ft.commit();
        }
    }
}
