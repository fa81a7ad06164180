/*
 * Launches SplashActivity with a launcher intent and builds the home activity from the intent the
 * splash starts. It then runs the queued service work and prints every text in the home window.
 * Finally it draws the window into a bitmap and saves it as a PNG. The server is stopped in
 * finally, even when drawing or writing fails.
 */
package com.tortedex.beqbe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tortedex.beqbe.views.MainCubesActivity;
import com.tortedex.beqbe.views.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start (README): plays Android's part. It launches the app as the launcher would, runs the
 * service's work against the server stand-in, and prints the home screen, with a picture of it in
 * target/start-home.png. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = AppHost.startServer();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            // The intent is used as-is, so any extras the splash added reach the home screen.
            Intent next = AppHost.nextStarted(splash);
            MainCubesActivity home = Robolectric.buildActivity(MainCubesActivity.class, next).setup().get();
            // Runs after home's setup, so the requests it starts are answered and its views are
            // filled before printing.
            AppHost.runServices();

            View screen = home.getWindow().getDecorView();
            System.out.println("== " + home.getClass().getSimpleName());
            for (String text : AppHost.texts(screen)) {
                System.out.println(text);
            }
            // Sized from the decor view's laid-out size. Native graphics mode makes draw produce
            // real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory. FileOutputStream throws if the target
            // directory is missing. PNG is lossless, so the quality value of 100 does not change
            // the output.
            try (FileOutputStream out = new FileOutputStream("target/start-home.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start-home.png");
        } finally {
            server.stop();
        }
    }
}
