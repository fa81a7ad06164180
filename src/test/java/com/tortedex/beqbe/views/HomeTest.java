/*
 * Checks the app's entry and home screen in the Spanish locale. The tests cover the splash
 * hand-off to MainCubesActivity, the grid rows with their highlighted cube, tile and "more"
 * navigation, and the bottom navigation with its category sheet and profile item. They also cover
 * menu entries that resolve to a cube, and grid errors when the server is down or goes away
 * mid-load. Each test starts its own StubServer and stops it afterwards. Helpers build the home
 * screen and run its queued service work, read row titles, and select navigation items. The
 * Spanish labels asserted below depend on the es-rES qualifier.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.tortedex.beqbe.AppHost;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.CategoriesController;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.services.MyIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The start, the home grid, the bottom navigation with its category sheet, and menu links. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES")
public class HomeTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MainCubesActivity home() {
        // runServices carries out the queued loading work, so rows and highlight are present when
        // the helper returns.
        MainCubesActivity home = Robolectric.buildActivity(MainCubesActivity.class).setup().get();
        AppHost.runServices();
        return home;
    }

    private static List<String> rowTitles(MainCubesActivity home) {
        // Only row views the RecyclerView has attached are read, so titles are those laid out on
        // screen.
        RecyclerView rows = home.findViewById(R.id.cubes_container).findViewById(R.id.categories);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static void tapNavigation(MainCubesActivity home, int itemId) {
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation_bar)).setSelectedItemId(itemId);
        AppHost.idle();
    }

    /** Opens the category sheet and taps the entry with the given name. */
    private static void tapSheetCategory(MainCubesActivity home, String name) {
        // The sheet must be opened through the navigation item before its entries can be found and
        // clicked.
        tapNavigation(home, R.id.navigation_categories);
        AppHost.viewWithText(home.findViewById(R.id.main_categories), name).performClick();
        AppHost.runServices();
    }

    @Test
    public void launcherStartShowsTodaysGridInMenuOrder() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash screen started from a launcher Intent moves on to MainCubesActivity, and that
        // Intent is reused to build the home screen.
        Intent next = AppHost.nextStarted(splash);
        assertEquals(MainCubesActivity.class.getName(), next.getComponent().getClassName());
        MainCubesActivity home = Robolectric.buildActivity(MainCubesActivity.class, next).setup().get();
        AppHost.runServices();

        // Only the rows named in the web menu, in its order: no "Archivo".
        assertEquals(Arrays.asList("Temas", "Agenda", "Videoteca"), rowTitles(home));
        // The next dated cube is the highlight; the rows show their cubes.
        assertEquals("Webinar: el móvil fácil", ((TextView) home.findViewById(R.id.main_cube_title)).getText().toString());
        List<String> texts = AppHost.texts(home.findViewById(R.id.cubes_container));
        assertTrue(texts.toString(), texts.contains("Excursión a Toledo"));
        assertTrue(texts.toString(), texts.contains("Ejercicios de equilibrio"));
    }

    @Test
    public void tilesOpenTheirCubeAndMoreOpensTheRowsCategory() {
        MainCubesActivity home = home();
        // The title text sits inside the tile, so its parent gives the tile whose foreground_image
        // is clicked; that opens cube 1008.
        View tile = (View) AppHost.viewWithText(home.findViewById(R.id.categories), "Ejercicios de equilibrio").getParent();
        tile.findViewById(R.id.foreground_image).performClick();
        Intent cube = AppHost.nextStarted(home);
        assertEquals(CubeActivityWebView.class.getName(), cube.getComponent().getClassName());
        assertEquals(1008, cube.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));

        RecyclerView rows = home.findViewById(R.id.cubes_container).findViewById(R.id.categories);
        // Row index 1 is Agenda in the order Temas, Agenda, Videoteca, and its "more" button opens
        // CategoriesActivity with category 77.
        rows.getChildAt(1).findViewById(R.id.more).performClick();
        Intent category = AppHost.nextStarted(home);
        assertEquals(CategoriesActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(77, ((Category) category.getSerializableExtra("com.tortedex.beqbe.CATEGORY")).id);
    }

    @Test
    public void bottomNavigationOpensSearchSheetAndProfileOrLoginNotice() {
        MainCubesActivity home = home();
        tapNavigation(home, R.id.navigation_search);
        assertEquals(SearchActivity.class.getName(), AppHost.nextStarted(home).getComponent().getClassName());

        tapNavigation(home, R.id.navigation_categories);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(home.findViewById(R.id.main_categories_container));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        List<String> names = AppHost.texts(home.findViewById(R.id.main_categories));
        // The sheet lists the grid rows plus "Quiénes somos", which has no grid row.
        assertEquals(Arrays.asList("Temas", "Agenda", "Videoteca", "Quiénes somos"), names);
        AppHost.viewWithText(home.findViewById(R.id.main_categories), "Temas").performClick();
        Intent category = AppHost.nextStarted(home);
        assertEquals(CategoriesActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(10, ((Category) category.getSerializableExtra("com.tortedex.beqbe.CATEGORY")).id);
        // Picking Temas opens category 10 and also hides the sheet.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());

        // Logged out, the profile item only shows the need-login notice.
        tapNavigation(home, R.id.navigation_profile);
        // While logged out, the profile item adds a fragment tagged "log in" and starts no
        // activity.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("log in"));
        assertNull(AppHost.nextStarted(home));

        MyIntentService.startLogin(home, "ana@example.com", "ana12345");
        AppHost.runServices();
        tapNavigation(home, R.id.navigation_profile);
        // After a login from the home screen, the same item opens EditProfileActivity.
        assertEquals(EditProfileActivity.class.getName(), AppHost.nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void menuLinkCategoryAndHelpOpenTheirCubeBySlug() {
        MainCubesActivity home = home();
        tapSheetCategory(home, "Quiénes somos");
        Intent cube = AppHost.nextStarted(home);
        assertEquals(CubeActivityWebView.class.getName(), cube.getComponent().getClassName());
        // The menu entry "Quiénes somos" opens cube 1009 rather than a category list.
        assertEquals(1009, cube.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));

        // A menu entry "Ayuda" that links to no page opens the help cube.
        Category help = new Category();
        // A hand-built menu entry with id -2 and no cube value; the es translation supplies the
        // label the sheet shows.
        help.id = -2;
        help.name = "Ayuda";
        help.translations.put("es", "Ayuda");
        Categories menu = new Categories();
        menu.add(help);
        CategoriesController.getInstance(home).saveCategories(menu);
        tapSheetCategory(home, "Ayuda");
        // With no page linked, the entry opens cube 1010.
        assertEquals(1010, AppHost.nextStarted(home).getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));

        // An entry that links a page the server doesn't have opens nothing.
        help.cube = "\"/no-existe\"";
        CategoriesController.getInstance(home).saveCategories(menu);
        tapSheetCategory(home, "Ayuda");
        assertNull(AppHost.nextStarted(home));
    }

    @Test
    public void menuLostAfterTheGridShowsGridError() {
        // The receiver stops the server as soon as the GET_GRID broadcast arrives, so every
        // request after the grid fails.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                server.stop();
            }
        }, new IntentFilter("com.tortedex.beqbe.services.action.GET_GRID"));
        MainCubesActivity home = home();
        assertEquals(home.getString(R.string.error_obtener_grid), ShadowToast.getTextOfLatestToast());
        // Even on this late failure the grid error toast appears and the loading dialog is
        // dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serverDownShowsGridError() {
        // The server is stopped before the home screen is built, so the first load fails.
        server.stop();
        MainCubesActivity offline = home();
        assertEquals(offline.getString(R.string.error_obtener_grid), ShadowToast.getTextOfLatestToast());
        // The loading spinner goes away with the error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(offline.findViewById(R.id.main_cube).isShown());
        // Neither the highlighted cube nor any row is shown.
        assertTrue(rowTitles(offline).isEmpty());
    }
}
