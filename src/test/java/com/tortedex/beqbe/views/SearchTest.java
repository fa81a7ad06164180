/*
 * Robolectric tests of the search screen, run with Spanish-Spain resources against a StubServer
 * started and stopped around each test. A screen is opened from an intent, with or without a term
 * in STRING_TO_SEARCH. Typed searches go through the search helper, which sets the text, clicks
 * the button and runs the queued work. Paging is driven by scrolling the RecyclerView to its last
 * item and counting the adapter's items. Taps on results are checked through the intents they
 * start.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.AppHost;
import com.tortedex.beqbe.canalsenior.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** Search: a term from a tag link with its second page, and typed searches with their answers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES")
public class SearchTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Building with setup() and running the queued work means any term passed in the intent has
     * been searched before the screen is returned.
     */
    private static SearchActivity open(Intent intent) {
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        AppHost.runServices();
        return screen;
    }

    private static void search(SearchActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.cubeSearchEdit)).setText(text);
        screen.findViewById(R.id.cubeSearchBtn).performClick();
        AppHost.runServices();
    }

    @Test
    public void searchTermLoadsTheSecondPageWhenScrolledToTheEnd() {
        // "a" matches twelve cubes and profiles: a page of ten, then two more.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("com.tortedex.beqbe.STRING_TO_SEARCH", "a");
        SearchActivity screen = open(intent);
        RecyclerView results = screen.findViewById(R.id.customGrid);
        // Position 9 is the last of the first ten results; bringing it into view makes the screen
        // ask for the next page, which runServices then delivers.
        results.scrollToPosition(9);
        AppHost.runServices();

        assertEquals(12, results.getAdapter().getItemCount());
        // The new rows must be scrolled into view before their texts can be read.
        results.scrollToPosition(11);
        AppHost.idle();
        List<String> shown = AppHost.texts(results);
        assertTrue(shown.toString(), shown.contains("Fotos antiguas del barrio"));
        assertTrue(shown.toString(), shown.contains("English conversation club"));
    }

    @Test
    public void typedSearchShowsResultsThatOpenTheirCube() {
        SearchActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        search(screen, "paseos");
        RecyclerView results = screen.findViewById(R.id.customGrid);
        // Only one cube matches "paseos".
        assertEquals(List.of("Paseos por Madrid"), AppHost.texts(results));

        ((View) AppHost.viewWithText(results, "Paseos por Madrid").getParent()).performClick();
        Intent cube = AppHost.nextStarted(screen);
        assertEquals(CubeActivityWebView.class.getName(), cube.getComponent().getClassName());
        // The default 0 would mean the extra was missing; 1002 is the tapped cube's id.
        assertEquals(1002, cube.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));
    }

    @Test
    public void typedSearchPagesOnceToTheEndAndANewSearchPagesAgain() {
        SearchActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        // Taken before searching, so every reply to the search action is counted, including the
        // empty last page.
        List<Intent> replies = AppHost.broadcasts("com.tortedex.beqbe.services.action.SEARCH");
        search(screen, "a");
        RecyclerView results = screen.findViewById(R.id.customGrid);
        // A typed search shows only the first page of ten.
        assertEquals(10, results.getAdapter().getItemCount());
        // The end of the grid asks for the next page once, even when scrolled away and back meanwhile.
        results.scrollToPosition(9);
        AppHost.idle();
        results.scrollToPosition(0);
        AppHost.idle();
        results.scrollToPosition(9);
        // Only this runServices delivers the pending request, so a second request from the
        // repeated scroll would show up as an extra reply below.
        AppHost.runServices();
        assertEquals(12, results.getAdapter().getItemCount());
        // Pages 1 and 2, then the empty page 3 that the new end asks for, which ends the paging.
        assertEquals(3, replies.size());
        // A new search pages again.
        search(screen, "a");
        results.scrollToPosition(9);
        AppHost.runServices();
        assertEquals(12, results.getAdapter().getItemCount());
    }

    @Test
    public void profileResultOpensThatProfileThroughItsLink() {
        SearchActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        search(screen, "luis");
        RecyclerView results = screen.findViewById(R.id.customGrid);
        ((View) AppHost.viewWithText(results, "Luis Pérez").getParent()).performClick();
        Intent link = AppHost.nextStarted(screen);
        assertEquals(DeepLinksActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://videoportal.example/p/luis-perez", link.getDataString());

        DeepLinksActivity deepLink = Robolectric.buildActivity(DeepLinksActivity.class, link).setup().get();
        AppHost.runServices();
        Intent profile = AppHost.nextStarted(deepLink);
        assertEquals(OtherProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, profile.getIntExtra("com.tortedex.beqbe.USER_ID", 0));
    }

    @Test
    public void emptyTermNoResultsAndServerDownAreShown() {
        SearchActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        // An empty term shows a prompt toast in place of a search.
        search(screen, "");
        assertEquals(screen.getString(R.string.texto_busqueda), ShadowToast.getTextOfLatestToast());

        // Scrolling to the end while a new search is pending asks for no second page, so its
        // empty first page still replaces the shown results.
        search(screen, "a");
        ((EditText) screen.findViewById(R.id.cubeSearchEdit)).setText("zzzz");
        screen.findViewById(R.id.cubeSearchBtn).performClick();
        ((RecyclerView) screen.findViewById(R.id.customGrid)).scrollToPosition(9);
        AppHost.runServices();
        // The empty result shows the no-results text in place of the grid.
        assertTrue(screen.findViewById(R.id.noResultsTxt).isShown());
        assertFalse(screen.findViewById(R.id.customGrid).isShown());

        // With the server stopped, the next search gets no answer and shows the search error
        // toast.
        server.stop();
        search(screen, "paseos");
        assertEquals(screen.getString(R.string.error_busqueda), ShadowToast.getTextOfLatestToast());
    }
}
