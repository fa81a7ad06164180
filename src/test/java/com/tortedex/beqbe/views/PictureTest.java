/*
 * Checks how a profile picture gets from ChoseCubeImageActivity to the server. The photo comes
 * either from the camera, where it is filtered, rotated and cropped, or from a gallery pick;
 * either way it reaches EditProfileActivity, is uploaded and becomes the profile thumbnail. Native
 * graphics mode gives real bitmaps, so pixels can be read and PNG files written and decoded. setUp
 * registers png and jpg MIME types, logs in and opens the profile screen. Each test starts the
 * chooser for a result and hands its result back with receiveResult. Server and local thumbnails
 * are compared through EditProfileTest.serverProfile and the ProfileController.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;


import com.tortedex.beqbe.AppHost;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.services.MyIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubserver.StubServer;

/**
 * The profile picture: a photo edited in ChoseCubeImageActivity (filter, rotation, crop),
 * or a gallery pick, goes back to EditProfileActivity, is uploaded and becomes the profile's
 * thumbnail on the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private EditProfileActivity screen;

    @Before
    public void setUp() {
        server = AppHost.startServer();
        // The type mappings let extension lookups on the png and jpg files used here return an
        // image type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        MyIntentService.startLogin(app, "ana@example.com", "ana12345");
        AppHost.runServices();
        screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        AppHost.runServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void writePng(File file) throws IOException {
        // A 40×30 landscape picture in one solid color; being wider than tall is what lets the
        // rotation check below detect a quarter turn.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 60, 60));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The picture the crop view now shows. */
    private static Bitmap shown(Activity chooser) {
        ViewGroup crop = chooser.findViewById(R.id.crop_image_view);
        // The crop view's first child is the ImageView whose bitmap is the picture currently
        // shown.
        return ((BitmapDrawable) ((ImageView) crop.getChildAt(0)).getDrawable()).getBitmap();
    }

    private static void tap(View list, View item) {
        // The item's left and top are relative to its parent list, so x and y hit the item's
        // center in the coordinates the list receives.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 50 ms apart, make a tap delivered as real touch
        // input rather than a performClick.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }

    @Test
    public void editedPhotoBecomesTheProfilePicture() throws IOException {
        screen.findViewById(R.id.imagePerfilBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The picture chooser is started for a result with request code 7777.
        assertEquals(7777, request.requestCode);
        ChoseCubeImageActivity chooser = Robolectric.buildActivity(ChoseCubeImageActivity.class, request.intent).setup().get();

        // Camera permission is granted before the photo button is pressed, so the button goes on
        // to send an image-capture Intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chooser.findViewById(R.id.take_photo_btn).performClick();
        Intent capture = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo path comes from the camera fragment's arguments, and a PNG written there
        // becomes the captured picture.
        String photoPath = chooser.getSupportFragmentManager().findFragmentByTag("cameraFrag")
                .getArguments().getString("photo_path");
        writePng(new File(photoPath));
        // The result carries no data; the picture is read from the path written above.
        shadowOf(chooser).receiveResult(capture, Activity.RESULT_OK, null);
        AppHost.idle();

        // The pixel at (10, 10) is sampled before and after tapping filter index 1, and the two
        // samples must differ.
        int original = shown(chooser).getPixel(10, 10);
        ViewGroup filters = chooser.findViewById(R.id.recycler_view);
        tap(filters, filters.getChildAt(1));
        assertNotEquals(original, shown(chooser).getPixel(10, 10));

        chooser.findViewById(R.id.btn_rotate_right).performClick();
        AppHost.idle();
        // After a right rotation the 40×30 picture shows as 30×40, taller than wide.
        assertTrue("turned upright", shown(chooser).getHeight() > shown(chooser).getWidth());
        chooser.findViewById(R.id.btn_crop_flip).performClick();
        AppHost.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        // The crop button finishes with RESULT_OK and an image_path extra, and the file there has
        // the shown height.
        Bitmap edited = BitmapFactory.decodeFile(result.getStringExtra("image_path"));
        assertEquals(shown(chooser).getHeight(), edited.getHeight());

        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result);
        AppHost.runServices();
        // Once the result is handed back and the upload runs, the screen shows "Imagen
        // actualizada".
        assertTrue(AppHost.texts(screen.getWindow().getDecorView()).contains("Imagen actualizada"));
        String thumbnail = EditProfileTest.serverProfile().thumbnail;
        assertNotEquals("https://cdn.example/ana.jpg", thumbnail);
        // Takes the last path segment of the server's thumbnail; for a/b/c.png it is c.png, and
        // the local profile's thumbnail must contain it.
        String handle = thumbnail.substring(thumbnail.lastIndexOf('/') + 1);
        assertTrue(ProfileController.getInstance(app).getProfile().thumbnail.contains(handle));
    }

    @Test
    public void photoThatCannotBeReadIsNotPassedOn() {
        screen.findViewById(R.id.imagePerfilBtn).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        ChoseCubeImageActivity chooser = Robolectric.buildActivity(ChoseCubeImageActivity.class, request).setup().get();
        // The camera leaves no picture at the path; the crop then fails.
        chooser.onPhotoSaved(new File(app.getFilesDir(), "sin-foto.jpg").getPath(), null, null);
        AppHost.idle();
        chooser.findViewById(R.id.btn_crop_flip).performClick();
        AppHost.idle();
        // A failed crop leaves the chooser open and so returns no result.
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void galleryPickIsUploadedTheSameWay() throws IOException {
        screen.findViewById(R.id.imagePerfilBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        ChoseCubeImageActivity chooser = Robolectric.buildActivity(ChoseCubeImageActivity.class, request.intent).setup().get();
        chooser.findViewById(R.id.gallery_btn).performClick();
        // The gallery button finishes the chooser at once, and its result code and Intent go back
        // to the profile screen unchanged.
        assertTrue(chooser.isFinishing());

        shadowOf(screen).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The profile screen then starts an ACTION_PICK request with code 10011.
        assertEquals(10011, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        File picked = new File(app.getCacheDir(), "picked.png");
        writePng(picked);
        // The picked file is returned as a file Uri in the result data, and it goes through the
        // same upload path as a camera photo.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppHost.runServices();
        assertTrue(AppHost.texts(screen.getWindow().getDecorView()).contains("Imagen actualizada"));
        assertNotEquals("https://cdn.example/ana.jpg", EditProfileTest.serverProfile().thumbnail);
    }
}
