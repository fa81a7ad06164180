/*
 * Opens CubeActivityWebView for cubes held by the StubServer and inspects the HTML it hands its
 * WebView. It routes links through the page's WebViewClient and taps the save button. It also
 * calls the page's JavaScript bridge by reflection for comments. Logged-out and logged-in cases
 * both appear: some tests log in through MyIntentService partway through. waitFor polls for
 * answers that come on another thread.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tortedex.beqbe.AppHost;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.model.Cube;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The cube page: its HTML, its links, saving to the library, and its error answers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES")
public class CubePageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        server = AppHost.startServer();
        // Fetches the categories so that category links and the bottom menu's categories list can
        // find them by id.
        MyIntentService.startGetCategories(app);
        AppHost.runServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens a cube's page by id, as the app's links do, once the service has answered. */
    static CubeActivityWebView open(int cubeId) {
        // Only the id is passed. The page fetches the cube through the service, so runServices
        // must follow.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CubeActivityWebView.class).putExtra("com.tortedex.beqbe.CUBE_ID", cubeId);
        CubeActivityWebView screen = Robolectric.buildActivity(CubeActivityWebView.class, intent).setup().get();
        AppHost.runServices();
        return screen;
    }

    static String html(CubeActivityWebView screen) {
        WebView webView = screen.findViewById(R.id.web_view);
        // The page is built as one string and loaded with loadDataWithBaseURL. This returns the
        // data of the last such load.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Lets the page's WebViewClient route a tapped link, as the WebView would. */
    private static boolean tapLink(CubeActivityWebView screen, String url) {
        WebView webView = screen.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the page handled the link itself rather than letting the WebView load it.
        return client.shouldOverrideUrlLoading(webView, url);
    }

    private static void tapSave(CubeActivityWebView screen) {
        // btn_left is the save button. It adds the cube to the library, removes it if already
        // saved, or asks a logged-out user to log in.
        screen.findViewById(R.id.btn_left).performClick();
        AppHost.runServices();
    }

    @Test
    public void cubePageShowsTitleAndIngredients() {
        CubeActivityWebView screen = open(1001);
        assertEquals("Cuidar la salud en casa", ((TextView) screen.findViewById(R.id.action_bar_title)).getText().toString());
        String html = html(screen);
        assertTrue(html, html.contains("<p>Beber agua, caminar cada día y dormir bien.</p>"));
        assertTrue(html, html.contains("src=\"https://cdn.example/galeria-1.jpg\""));
        assertTrue(html, html.contains("href=\"https://salud.example/consejos\""));
        assertTrue(html, html.contains("Consejos de salud para mayores"));

        // Cube 1002's video ingredient becomes a YouTube embed address in the page.
        String video = html(open(1002));
        assertTrue(video, video.contains("https://www.youtube.com/embed/paseo123"));

        // A picture kept in the file store is shown large from its file id.
        Asset picture = new Asset();
        picture.fp_id = "foto-1";
        assertEquals("https://cdn.example/fit-in/1024x1024/foto-1", picture.getMaxUrl());
    }

    @Test
    public void musicAndSlidesWithoutTheirPlayerAddressAreLeftOut() {
        // A cube built in memory and passed whole in the CUBE extra, so no fetch or runServices is
        // needed. With empty Configs, the music and slideshare ingredients add no iframe, and only
        // the text survives.
        Cube cube = new Cube();
        cube.name = "Música y diapositivas";
        for (String kind : new String[]{"music", "slideshare", "text"}) {
            Ingredient ingredient = new Ingredient();
            ingredient.kind = kind;
            ingredient.text = "text".equals(kind) ? "<p>Escucha y mira.</p>" : "https://www.mixcloud.com/programa";
            ingredient.configs = new Ingredient.Configs();
            cube.ingredients.add(ingredient);
        }
        Intent intent = new Intent(app, CubeActivityWebView.class).putExtra("com.tortedex.beqbe.CUBE", cube);
        String html = html(Robolectric.buildActivity(CubeActivityWebView.class, intent).setup().get());
        assertTrue(html, html.contains("<p>Escucha y mira.</p>"));
        assertFalse(html, html.contains("<iframe"));
    }

    @Test
    public void inCubeLinksOpenCubesCategoriesTagsAndProfiles() {
        CubeActivityWebView screen = open(1001);
        // These three links are handled, yet they start neither an activity nor a service.
        assertTrue(tapLink(screen, "https://videoportal.example/help"));
        assertTrue(tapLink(screen, "https://videoportal.example/"));
        assertTrue(tapLink(screen, "https://videoportal.example/p"));
        assertNull(AppHost.nextStarted(screen));
        assertNull(shadowOf(app).peekNextStartedService());
        // A category link without its second segment still asks for the grid.
        tapLink(screen, "https://videoportal.example/category");
        // getNextStartedService consumes the entry, unlike the peek above.
        assertEquals("com.tortedex.beqbe.services.action.GET_GRID", shadowOf(app).getNextStartedService().getAction());

        tapLink(screen, "custom:///gotoqube-1002");
        assertEquals(1002, AppHost.nextStarted(screen).getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));

        tapLink(screen, "custom:///category-11");
        Intent category = AppHost.nextStarted(screen);
        assertEquals(CategoriesActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("Salud", ((Category) category.getSerializableExtra("com.tortedex.beqbe.CATEGORY")).name);

        tapLink(screen, "custom:///etiqueta-salud");
        Intent search = AppHost.nextStarted(screen);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("salud", search.getStringExtra("com.tortedex.beqbe.STRING_TO_SEARCH"));

        // A plain page address on the site is resolved through the service to cube 1002, which is
        // then started with the whole Cube as its extra.
        tapLink(screen, "https://videoportal.example/paseos-por-madrid");
        AppHost.runServices();
        Intent cube = AppHost.nextStarted(screen);
        assertEquals(CubeActivityWebView.class.getName(), cube.getComponent().getClassName());
        assertEquals(1002, ((Cube) cube.getSerializableExtra("com.tortedex.beqbe.CUBE")).id);

        // A /p/ profile address resolves through the service to user 2's profile.
        tapLink(screen, "https://videoportal.example/p/luis-perez");
        AppHost.runServices();
        Intent profile = AppHost.nextStarted(screen);
        assertEquals(OtherProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, profile.getIntExtra("com.tortedex.beqbe.USER_ID", 0));

        // The bottom menu's entry that links a cube opens that cube, also from a loaded page.
        screen = open(1001);
        ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation_bar)).setSelectedItemId(R.id.navigation_categories);
        AppHost.idle();
        AppHost.viewWithText(screen.findViewById(R.id.main_categories), "Quiénes somos").performClick();
        AppHost.runServices();
        assertEquals(1009, ((Cube) AppHost.nextStarted(screen).getSerializableExtra("com.tortedex.beqbe.CUBE")).id);
    }

    @Test
    public void saveAndUnsaveChangeTheServerLibrary() throws IOException {
        // Saving needs a session, so Ana logs in before either tap.
        MyIntentService.startLogin(app, "ana@example.com", "ana12345");
        AppHost.runServices();
        tapSave(open(1004));
        assertEquals(app.getString(R.string.exito_guardar_cubo), ShadowToast.getTextOfLatestToast());
        // Paseos por Madrid is already in Ana's library, so the same button removes it.
        tapSave(open(1002));
        assertEquals(app.getString(R.string.exito_borrar_de_libreria), ShadowToast.getTextOfLatestToast());

        // Fetching boxes stores defaultBoxId in the preferences. The creations of that box are
        // then written to <box>.json.
        MyIntentService.startGetBoxes(app, 1);
        AppHost.runServices();
        int box = app.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getInt("defaultBoxId", 0);
        MyIntentService.startGetCreationsFromBox(app, box, true);
        AppHost.runServices();
        List<Integer> saved = new ArrayList<>();
        try (Reader in = new FileReader(new File(app.getFilesDir(), box + ".json"))) {
            for (Creation creation : new Gson().fromJson(in, Creations.class)) {
                saved.add(creation.id);
            }
        }
        // Only 1004 is left: it was added, and 1002 was removed by the second tap.
        assertEquals(List.of(1004), saved);
    }

    @Test
    public void unknownOrPrivateCubeShowsErrorAndLoggedOutSaveAsksToLogIn() {
        // An unknown cube and a private one seen while logged out both give error_obtener_cubo.
        // The reset in between keeps the first toast from passing the second check.
        open(9999);
        assertEquals(app.getString(R.string.error_obtener_cubo), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        open(1003);
        assertEquals(app.getString(R.string.error_obtener_cubo), ShadowToast.getTextOfLatestToast());

        CubeActivityWebView screen = open(1001);
        // Logged out, the save tap opens the login dialog and starts no service.
        screen.findViewById(R.id.btn_left).performClick();
        AppHost.idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("log in"));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void commentBoxSendsTheCommentWhenLoggedInAndAsksToLogInOtherwise() throws Exception {
        CubeActivityWebView screen = open(1001);
        String html = html(screen);
        // A comment count of (0) and an empty textarea. While logged out, the Enviar link calls
        // showLoginDialog.
        assertTrue(html, html.contains("<span>(0)</span>") && html.contains("<textarea id=\"user-com\"></textarea>"));
        assertTrue(html, html.contains("class=\"send-comment\">Enviar</a>") && html.contains("ok.showLoginDialog();"));
        // Reflection reaches the bridge's methods on whatever type the page registered.
        bridge(screen).getClass().getMethod("showLoginDialog").invoke(bridge(screen));
        AppHost.idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("log in"));

        MyIntentService.startLogin(app, "ana@example.com", "ana12345");
        AppHost.runServices();
        // Reopened after login, so the HTML now wires Enviar to sendCommentToServer.
        screen = open(1001);
        assertTrue(html(screen).contains("ok.sendCommentToServer($('#user-com').val());"));
        bridge(screen).getClass().getMethod("sendCommentToServer", String.class).invoke(bridge(screen), "Muy útil");
        WebView webView = screen.findViewById(R.id.web_view);
        // On success the page loads javascript:addMessageTolist(), and a reopened page counts (1).
        waitFor(() -> "javascript:addMessageTolist()".equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals("javascript:addMessageTolist()", shadowOf(webView).getLastLoadedUrl());
        assertTrue(html(open(1001)).contains("<span>(1)</span>"));

        // Once the server ended the session, it refuses the comment and the page says so.
        screen = open(1001);
        String token = app.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getString("auth_token", null);
        // Ends the session on the server directly. The app still holds the now stale token.
        RetrofitBuilder.createService(BeqbeClient.class, null).closeSession(token).execute();
        ShadowToast.reset();
        bridge(screen).getClass().getMethod("sendCommentToServer", String.class).invoke(bridge(screen), "Otra");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_posting_comment), ShadowToast.getTextOfLatestToast());
        // After the refusal the page loads no addMessageTolist call, so its last loaded URL stays
        // null.
        assertNull(shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /** Lets the main looper run until the comment's answer, which comes on another thread, is shown. */
    private static void waitFor(BooleanSupplier shown) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds. If the condition never holds it returns
        // quietly, and the assert that follows fails.
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
    }

    private static Object bridge(CubeActivityWebView screen) {
        // "ok" is the name the page's HTML uses for the bridge, as in ok.showLoginDialog().
        return shadowOf((WebView) screen.findViewById(R.id.web_view)).getJavascriptInterface("ok");
    }
}
