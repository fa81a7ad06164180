/*
 * Runs the own-cube editing flow end to end under Robolectric. A logged-in user opens cube 1002's
 * screen and follows its left menu button into EditCubeActivity. There one ingredient row is
 * deleted, another is moved, and the cube is saved. The outcome is then checked in three places
 * that must agree: the CubeCache entry, the ingredient list the server returns through
 * BeqbeClient, and the HTML the cube screen renders afterwards. Each test gets a fresh StubServer
 * and login in setUp, and tearDown stops that server.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.tortedex.beqbe.AppHost;
import com.tortedex.beqbe.adapters.CubeIngAdapter;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.CubeCache;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.retrofit.RetrofitBuilder;
import com.tortedex.beqbe.services.MyIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Editing one's own cube: from the cube screen's menu into EditCubeActivity, where an
 * ingredient is removed and another moved; the save goes to the server and to CubeCache.
 */
@RunWith(RobolectricTestRunner.class)
public class EditCubeTest {

    /**
     * Application context shared by the login call and the CubeCache lookup.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        // The server has to be up before startLogin, and runServices executes the queued login
        // work so the session exists before any screen opens.
        server = AppHost.startServer();
        MyIntentService.startLogin(app, "luis@example.com", "luis12345");
        AppHost.runServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reduces ingredients to their ids so order and content compare with one List equality, e.g.
     * rows with ids 8007 then 8005 give List.of(8007, 8005).
     */
    private static List<Integer> ids(List<Ingredient> ingredients) {
        List<Integer> ids = new ArrayList<>();
        for (Ingredient ing : ingredients) ids.add(ing.id);
        return ids;
    }

    @Test
    public void removedAndMovedIngredientsAreSavedOnTheServer() throws Exception {
        CubeActivityWebView cubeScreen = CubePageTest.open(1002);
        cubeScreen.findViewById(R.id.btn_left).performClick();
        // The cube screen's left button is expected to launch the editor, and nextStarted returns
        // the Intent it started.
        Intent edit = AppHost.nextStarted(cubeScreen);
        assertEquals(EditCubeActivity.class.getName(), edit.getComponent().getClassName());

        // The editor is built from the very Intent the cube screen sent, so it receives whatever
        // extras identify cube 1002.
        EditCubeActivity editor = Robolectric.buildActivity(EditCubeActivity.class, edit).setup().get();
        AppHost.idle();
        assertEquals("Paseos por Madrid", ((TextView) editor.findViewById(R.id.edit_cube_title)).getText().toString());
        RecyclerView rows = editor.findViewById(R.id.edit_cube_ingredients);
        assertEquals(3, rows.getChildCount());

        // Remove the video (second row) with a quick double tap, then drag the last row to the top.
        rows.getChildAt(1).findViewById(R.id.delete_layout).performClick();
        // Both clicks go to child 1 before any idling, so they land on the same row while it is
        // still laid out.
        rows.getChildAt(1).findViewById(R.id.delete_layout).performClick();
        ((CubeIngAdapter) rows.getAdapter()).onItemMove(1, 0);
        // Worked order: rows 8005, the video and 8007; the removal leaves 8005, 8007; the move of
        // position 1 to 0 gives 8007, 8005, which the cache check below expects.
        AppHost.idle();
        assertEquals(2, rows.getChildCount());
        editor.findViewById(R.id.saveCube).performClick();
        // The editor is finishing and the cache already holds the new order right after the click,
        // before the server has been polled.
        assertTrue(editor.isFinishing());
        assertEquals(List.of(8007, 8005), ids(CubeCache.getInstance(app).getCube(1002).ingredients));

        BeqbeClient client = RetrofitBuilder.createService(BeqbeClient.class, null);
        JsonArray onServer = null;
        // The server copy is read by polling: up to 100 tries 50 ms apart, about 5 s in all. The
        // loop stops as soon as the list has two or fewer entries.
        for (int i = 0; i < 100 && (onServer == null || onServer.size() > 2); i++) {
            Thread.sleep(50);
            onServer = client.getQubeByIdJson(1002, null, "canalsenior").execute().body()
                    .getAsJsonObject().getAsJsonArray("ingredients");
        }
        assertEquals(8007, onServer.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(8005, onServer.get(1).getAsJsonObject().get("id").getAsInt());
        assertEquals(2, onServer.size());

        // Reopening the page checks that the render follows the saved order: the
        // twitter.com/paseos content comes before the other text, and paseo123 no longer appears.
        String html = CubePageTest.html(CubePageTest.open(1002));
        assertTrue(html, html.indexOf("twitter.com/paseos") < html.indexOf("Tres rutas por el centro"));
        assertFalse(html, html.contains("paseo123"));
    }
}
