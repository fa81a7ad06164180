/*
 * The host activity must implement CameraListener, since onAttach casts it. A tap on the photo
 * button checks the CAMERA permission first, asking for it when needed, and then launches the
 * capture intent. Between launching the camera and getting its result, the only shared state is
 * the photo path stored in the fragment's arguments. The camera's result reports onCameraClosed
 * and, on success, onPhotoSaved. The front_camera and show_gallery flags come only from
 * newInstance's arguments.
 */
package com.tortedex.beqbe.views;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.tortedex.beqbe.canalsenior.R;

import java.io.File;

/**
 * First step of the image chooser. The photo is taken by the system camera into a new file of the
 * files directory (shared with the camera through the app's FileProvider) and handed to the host
 * with onPhotoSaved. The gallery button asks the host for a gallery pick instead.
 */
public class CubeFragmentCamera extends Fragment {

    /**
     * Separate codes tell the capture result apart from the permission answer.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    public interface CameraListener {
        void cancelEdition2();
        void onGalleryPick(String filePath);
        void onCameraOpened();
        void onCameraClosed();
        void onPhotoSaved(String filePath, String rotation, String cropRectStr);
        void onCameraError(String errorMsg, String errorUri);
        void onFlashModeChanged(int flashMode);
        void onCameraPermissionDenied();
        void showEditFragment(String filePath);
        void showCropFragment(String cropRect);
    }

    private CameraListener listener;

    /**
     * show_gallery is read when the view is created, and front_camera when the camera intent is
     * built.
     */
    public static CubeFragmentCamera newInstance(boolean frontCamera, boolean showGallery) {
        CubeFragmentCamera fragment = new CubeFragmentCamera();
        Bundle args = new Bundle();
        args.putBoolean("front_camera", frontCamera);
        args.putBoolean("show_gallery", showGallery);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement CameraListener fails here with a ClassCastException.
        listener = (CameraListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detach.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cube_camera, container, false);
        rootView.findViewById(R.id.take_photo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The manifest declares CAMERA, so the camera intent needs it granted.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    // The fragment's own requestPermissions sends the answer to this fragment's
                    // onRequestPermissionsResult, which takes the photo if the permission is
                    // granted.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                }
            }
        });
        View galleryButton = rootView.findViewById(R.id.gallery_btn);
        // getArguments is used without a null check, so the fragment must be created through
        // newInstance.
        galleryButton.setVisibility(getArguments().getBoolean("show_gallery") ? View.VISIBLE : View.GONE);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null path: the host does the gallery pick itself.
                listener.onGalleryPick(null);
            }
        });
        rootView.findViewById(R.id.cancel_camera_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.cancelEdition2();
            }
        });
        return rootView;
    }

    private void takePhoto() {
        // The current time in milliseconds gives each shot its own file name inside the files
        // directory.
        File photo = new File(getActivity().getFilesDir(), System.currentTimeMillis() + ".jpg");
        // Kept in the arguments, which survive the host being recreated while the camera is open.
        getArguments().putString("photo_path", photo.getPath());
        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException when the file lies outside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", photo);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write the photo into the app's private file through the uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (getArguments().getBoolean("front_camera")) {
            // This extra is not part of the standard capture intent, so a camera app may ignore it
            // and open its default camera.
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        try {
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            // Reported only after the launch succeeded.
            listener.onCameraOpened();
        } catch (ActivityNotFoundException e) {
            // No installed app handles the capture intent; the host gets the message and the
            // target uri.
            listener.onCameraError(e.getMessage(), uri.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked, because this fragment makes only one permission
        // request. An empty result, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            listener.onCameraPermissionDenied();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to super.
        if (requestCode != REQUEST_IMAGE_CAPTURE) return;
        // Reported for every camera result, including a cancel, before success is checked.
        listener.onCameraClosed();
        if (resultCode == Activity.RESULT_OK) {
            // The path is read back from the arguments; rotation and crop are null because nothing
            // has been edited yet.
            listener.onPhotoSaved(getArguments().getString("photo_path"), null, null);
        }
    }
}
