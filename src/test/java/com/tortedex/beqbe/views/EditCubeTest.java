package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.AppHost;
import com.tortedex.beqbe.adapters.CubeIngAdapter;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.CubeCache;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Ingredient;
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
 * Editing one's own cube (job 12): from the cube screen's menu into EditCubeActivity, where an
 * ingredient is removed and another moved; the save goes to CubeCache, and the next fetch of the
 * cube merges the server's ingredients with it.
 */
@RunWith(RobolectricTestRunner.class)
public class EditCubeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        server = AppHost.startServer();
        MyIntentService.startLogin(app, "ana@example.com", "ana12345");
        AppHost.runServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static List<Integer> ids(List<Ingredient> ingredients) {
        List<Integer> ids = new ArrayList<>();
        for (Ingredient ing : ingredients) ids.add(ing.id);
        return ids;
    }

    @Test
    public void removedAndMovedIngredientsAreKeptAndMergedOnTheNextFetch() {
        Intent open = new Intent(app, CubeActivityWebView.class).putExtra("com.tortedex.beqbe.CUBE_ID", 1001);
        CubeActivityWebView cubeScreen = Robolectric.buildActivity(CubeActivityWebView.class, open).setup().get();
        AppHost.runServices();
        cubeScreen.findViewById(R.id.btn_left).performClick();
        Intent edit = AppHost.nextStarted(cubeScreen);
        assertEquals(EditCubeActivity.class.getName(), edit.getComponent().getClassName());

        EditCubeActivity editor = Robolectric.buildActivity(EditCubeActivity.class, edit).setup().get();
        AppHost.idle();
        assertEquals("Cuidar la salud en casa", ((TextView) editor.findViewById(R.id.edit_cube_title)).getText().toString());
        RecyclerView rows = editor.findViewById(R.id.edit_cube_ingredients);
        assertEquals(4, rows.getChildCount());

        // Remove the gallery (third row), then drag the last row to the top.
        rows.getChildAt(2).findViewById(R.id.delete_layout).performClick();
        ((CubeIngAdapter) rows.getAdapter()).onItemMove(2, 0);
        AppHost.idle();
        assertEquals(3, rows.getChildCount());
        editor.findViewById(R.id.saveCube).performClick();
        assertTrue(editor.isFinishing());

        Cube kept = CubeCache.getInstance(app).getCube(1001);
        assertEquals(List.of(8004, 8001, 8002), ids(kept.ingredients));
        assertEquals(0, kept.ingredients.get(0).position);
        assertTrue(kept.ingredients.get(0).update_position);

        List<Intent> fetched = AppHost.broadcasts("com.tortedex.beqbe.services.action.GET_CUBE");
        MyIntentService.startGetCube(app, 1001);
        AppHost.runServices();

        // The kept order first, then what only the server still has; positions are the server's.
        List<Ingredient> merged = ((Cube) fetched.get(0).getSerializableExtra("com.tortedex.beqbe.CUBE")).ingredients;
        assertEquals(List.of(8004, 8001, 8002, 8003), ids(merged));
        assertEquals(3, merged.get(0).position);
        assertEquals(3, merged.get(0).positionOld);
    }
}
