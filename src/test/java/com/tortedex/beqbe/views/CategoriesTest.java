/*
 * Opens CategoriesActivity for categories that setUp fetched and stored. It checks the title, the
 * header chips, the cube grid, the agenda button and taps on private cubes. The es-rES qualifier
 * makes string resources such as the error toast come out in Spanish. open waits for the services,
 * so the grid is filled before any check.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.AppHost;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.CategoriesController;
import com.tortedex.beqbe.services.MyIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** A category's grid with its header, the agenda, and the private-cube rule on the grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES")
public class CategoriesTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = AppHost.startServer();
        // Fetching the categories first lets CategoriesController.getCategory find ids 10, 11 and
        // 77 in every test.
        MyIntentService.startGetCategories(RuntimeEnvironment.getApplication());
        AppHost.runServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens CategoriesActivity as the app does, with a stored category as the extra. */
    private static CategoriesActivity open(int categoryId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class);
        // The whole stored category object goes in the extra, not only its id.
        intent.putExtra("com.tortedex.beqbe.CATEGORY",
                CategoriesController.getInstance(RuntimeEnvironment.getApplication()).getCategory(categoryId));
        CategoriesActivity screen = Robolectric.buildActivity(CategoriesActivity.class, intent).setup().get();
        // The grid arrives through the service, so it is empty until this runs.
        AppHost.runServices();
        return screen;
    }

    private static String title(CategoriesActivity screen) {
        return ((TextView) screen.findViewById(R.id.action_bar_title)).getText().toString();
    }

    private static List<String> tiles(CategoriesActivity screen) {
        return AppHost.texts(screen.findViewById(R.id.cubes));
    }

    private static void tapTile(CategoriesActivity screen, String name) {
        // A tile is found by its name text. Its parent is the tile view, and foreground_image
        // inside it takes the click.
        View tile = (View) AppHost.viewWithText(screen.findViewById(R.id.cubes), name).getParent();
        tile.findViewById(R.id.foreground_image).performClick();
        // No service run here: the checks that follow look only at a shown dialog or a started
        // activity.
        AppHost.idle();
    }

    @Test
    public void categoryShowsItsCubesAndChildChipsOpenTheChild() {
        CategoriesActivity screen = open(10);
        assertEquals("Temas", title(screen));
        List<String> chips = AppHost.texts(screen.findViewById(R.id.category_header));
        assertTrue(chips.toString(), chips.contains("Salud") && chips.contains("Cultura"));
        assertTrue(tiles(screen).toString(), tiles(screen).contains("Excursión a Toledo"));
        assertTrue(tiles(screen).contains("Cuidar la salud en casa"));

        // Tapping a chip loads the child category in the same screen. The parent label then reads
        // "Temas" and the parent's own cubes are gone.
        AppHost.viewWithText(screen.findViewById(R.id.category_header), "Salud").performClick();
        AppHost.runServices();
        assertEquals("Salud", title(screen));
        assertEquals("Temas", ((TextView) screen.findViewById(R.id.parent)).getText().toString());
        List<String> tiles = tiles(screen);
        assertTrue(tiles.toString(), tiles.contains("Taller de memoria") && tiles.contains("Ejercicios de equilibrio"));
        assertFalse(tiles.contains("Excursión a Toledo"));
    }

    @Test
    public void screenOpenedAgainShowsTheNewCategory() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class);
        intent.putExtra("com.tortedex.beqbe.CATEGORY",
                CategoriesController.getInstance(RuntimeEnvironment.getApplication()).getCategory(11));
        ActivityController<CategoriesActivity> screen = Robolectric.buildActivity(CategoriesActivity.class, intent).setup();
        AppHost.runServices();
        Intent again = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class);
        again.putExtra("com.tortedex.beqbe.CATEGORY",
                CategoriesController.getInstance(RuntimeEnvironment.getApplication()).getCategory(77));
        // newIntent reuses the same activity instance. The title must follow the new extra (77,
        // Agenda), not the first one (11).
        screen.newIntent(again);
        AppHost.runServices();
        assertEquals("Agenda", title(screen.get()));
    }

    @Test
    public void agendaCategoryAddsPastYearsAndAgendaButtonShowsThem() {
        CategoriesActivity screen = open(77);
        assertEquals("Agenda", title(screen));
        List<String> tiles = tiles(screen);
        assertTrue(tiles.toString(), tiles.contains("Webinar: el móvil fácil") && tiles.contains("Excursión a Toledo"));
        assertTrue(tiles.toString(), tiles.contains("Concierto de primavera") && tiles.contains("Charla sobre pensiones"));

        // The agenda button narrows the grid to Concierto de primavera and Charla sobre pensiones,
        // dropping the webinar.
        screen.findViewById(R.id.btn_agenda).performClick();
        AppHost.runServices();
        tiles = tiles(screen);
        assertTrue(tiles.toString(), tiles.contains("Concierto de primavera") && tiles.contains("Charla sobre pensiones"));
        assertFalse(tiles.contains("Webinar: el móvil fácil"));
    }

    @Test
    public void privateCubeAsksLoggedOutUserToLogIn() {
        CategoriesActivity screen = open(11);
        tapTile(screen, "Taller de memoria");
        // Logged out, the private cube 1003 opens a dialog tagged "log in" and starts no activity.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("log in"));
        assertNull(AppHost.nextStarted(screen));

        tapTile(screen, "Cuidar la salud en casa");
        // The public cube 1001 opens right away, with its id in the CUBE_ID extra.
        assertEquals(1001, AppHost.nextStarted(screen).getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));

        // After logging in, the same tile opens cube 1003.
        MyIntentService.startLogin(screen, "ana@example.com", "ana12345");
        AppHost.runServices();
        tapTile(screen, "Taller de memoria");
        assertEquals(1003, AppHost.nextStarted(screen).getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));
    }

    @Test
    public void serverDownShowsGridErrorAndAnEmptyGrid() {
        // The server is stopped before the screen opens, so the grid request fails. The screen
        // shows error_obtener_grid and leaves the adapter at zero items.
        server.stop();
        CategoriesActivity screen = open(11);
        assertEquals(screen.getString(R.string.error_obtener_grid), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.cubes)).getAdapter().getItemCount());
    }
}
