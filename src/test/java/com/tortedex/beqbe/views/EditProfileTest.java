/*
 * Exercises EditProfileActivity for a logged-in user against a StubServer. The tests cover form
 * edits with the CountryPicker, refused and early saves, and an unreachable server. They also
 * cover the UserPrefsActivity and UserRedesActivity screens that return results to it. setUp logs
 * in, builds the screen and runs services again so the profile reaches the form. Outcomes are read
 * back from the server through serverProfile, which PictureTest reuses. Child screens are built
 * from the Intent the profile screen started, and their result Intents are handed back with
 * receiveResult, the same order the real screens follow.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.mukesh.countrypicker.CountryPicker;
import com.tortedex.beqbe.AppHost;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.model.Link;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Editing one's profile: the form with the country picker, the preferred categories
 * (UserPrefsActivity, request 7997) and the social links (UserRedesActivity, request 7998), each
 * checked against what the server then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Built fresh in every setUp; the tests that need a profile-less screen build their own
     * instead.
     */
    private EditProfileActivity screen;

    @Before
    public void setUp() {
        server = AppHost.startServer();
        MyIntentService.startLogin(app, "ana@example.com", "ana12345");
        AppHost.runServices();
        screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // This second run carries out the service work the screen queues once built, which fills
        // the form; the first test's field checks rely on it.
        AppHost.runServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Ana's profile as the server now gives it. */
    static Profile serverProfile() {
        // The capture list is taken before the request is started, so the GET_PROFILE broadcast
        // sent while services run is recorded; the first captured Intent carries the Profile as a
        // Serializable extra.
        List<Intent> got = AppHost.broadcasts("com.tortedex.beqbe.services.action.GET_PROFILE");
        MyIntentService.startGetProfile(RuntimeEnvironment.getApplication(), 1, false);
        AppHost.runServices();
        return (Profile) got.get(0).getSerializableExtra("com.tortedex.beqbe.PROFILE");
    }

    private String field(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static CheckBox box(Activity activity, String text) {
        // Idles first so the RecyclerView has laid out its rows before the checkbox is looked up
        // by its visible text.
        AppHost.idle();
        return (CheckBox) AppHost.viewWithText(activity.findViewById(R.id.recycler_view), text);
    }

    @Test
    public void editedFieldsAndPickedCountryAreSaved() {
        assertEquals("Jubilada, lectora y caminante.", field(R.id.descripcion));
        assertEquals("Spain", field(R.id.pais_usuario));
        assertEquals("García", field(R.id.lastname));
        assertEquals("28001", field(R.id.postal_code));

        ((EditText) screen.findViewById(R.id.descripcion)).setText("Lectora y nadadora.");
        // Clicking the country field opens a CountryPicker fragment tagged COUNTRY_PICKER, whose
        // view is a ListView of country names.
        screen.findViewById(R.id.pais_usuario).performClick();
        AppHost.idle();
        ListView countries = (ListView) ((CountryPicker) screen.getSupportFragmentManager()
                .findFragmentByTag("COUNTRY_PICKER")).getView();
        int portugal = 0;
        while (!"Portugal".equals(countries.getAdapter().getItem(portugal))) portugal++;
        // Clicks Portugal's row by index with no item view, passing the index as both position and
        // id.
        countries.performItemClick(null, portugal, portugal);
        AppHost.idle();
        assertEquals("Portugal", field(R.id.pais_usuario));

        screen.findViewById(R.id.saveProfile).performClick();
        AppHost.runServices();
        assertTrue(screen.isFinishing());

        Profile saved = serverProfile();
        assertEquals("Lectora y nadadora.", saved.description);
        // The field shows the name Portugal, but the saved profile holds the code PT.
        assertEquals("PT", saved.personalData.country);
    }

    @Test
    public void emptiedNameIsRefusedAndTheFormStays() {
        ((EditText) screen.findViewById(R.id.nombre_usuario)).setText("");
        screen.findViewById(R.id.saveProfile).performClick();
        // Run the service's work without letting the snackbar's time pass.
        Intent work;
        // A hand-rolled form of running services: each started service Intent is handled in turn
        // and only the main looper is idled. No time is advanced, so the error message stays on
        // screen for the texts check.
        while ((work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(MyIntentService.class, work).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(screen.isFinishing());
        assertTrue(AppHost.texts(screen.getWindow().getDecorView()).contains("Error al guardar el perfil"));
        // The server still holds the name it had before the refused save.
        assertEquals("Ana García", serverProfile().name);
    }

    @Test
    public void beforeTheProfileArrivesTypingAndSavingDoNoHarm() {
        // Clearing the ProfileController leaves the new screen without a profile, so the typing
        // and saving happen before any data arrives.
        ProfileController.getInstance(app).clear();
        EditProfileActivity early = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((EditText) early.findViewById(R.id.nombre_usuario)).setText("Ana María");
        early.findViewById(R.id.saveProfile).performClick();
        // The save is checked before runServices, so the screen stays open while its profile is
        // still missing.
        assertFalse(early.isFinishing());
        AppHost.runServices();
        // After the services run, the fetched profile fills the form, and the description comes
        // from the server.
        assertEquals("Jubilada, lectora y caminante.", ((TextView) early.findViewById(R.id.descripcion)).getText().toString());
        // Nothing was sent: the server keeps the name it started with.
        assertEquals("Ana", serverProfile().name);
    }

    @Test
    public void unreachableServerFailsTheProfileInfoSave() {
        // The capture is registered before the server stops, so the failure broadcast of the info
        // update is recorded; its ERROR extra is true.
        List<Intent> info = AppHost.broadcasts("com.tortedex.beqbe.services.action.ACTION_UPDATE_PROFILE_INFO");
        server.stop();
        screen.findViewById(R.id.saveProfile).performClick();
        AppHost.runServices();
        assertFalse(screen.isFinishing());
        assertTrue(info.get(0).getBooleanExtra("com.tortedex.beqbe.ERROR", false));
    }

    @Test
    public void preferredCategoriesGoBackAndIntoTheProfile() {
        screen.findViewById(R.id.userPrefsTxt).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The categories screen is started for a result with request code 7997.
        assertEquals(7997, request.requestCode);
        UserPrefsActivity prefs = Robolectric.buildActivity(UserPrefsActivity.class, request.intent).setup().get();

        box(prefs, "Topics").performClick();
        box(prefs, "Events").performClick();
        // Topics is checked, and Events is checked and then unchecked, so only Topics remains
        // selected.
        box(prefs, "Events").performClick();
        // The last selected category cannot be unchecked.
        box(prefs, "Topics").performClick();
        // Unchecking the one remaining selection is refused with a toast, and the box stays
        // checked.
        assertEquals("Debes elegir al menos una categoría", ShadowToast.getTextOfLatestToast());
        assertTrue(box(prefs, "Topics").isChecked());

        prefs.findViewById(R.id.saveCube).performClick();
        Intent result = shadowOf(prefs).getResultIntent();
        // With only Topics checked, the cube_cats result is List.of(10).
        assertEquals(List.of(10), result.getIntegerArrayListExtra("cube_cats"));

        // Handing the result back as RESULT_OK with the original request Intent is what puts the
        // ids into the profile that the next save sends.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result);
        screen.findViewById(R.id.saveProfile).performClick();
        AppHost.runServices();
        assertEquals(List.of(10), serverProfile().category_ids);
    }

    @Test
    public void withoutStoredCategoriesThePrefsScreenFetchesThem() {
        // Deleting the stored categories file forces the prefs screen to fetch categories from the
        // server.
        new File(app.getFilesDir(), "categories.json").delete();
        Intent open = new Intent(app, UserPrefsActivity.class)
                .putIntegerArrayListExtra("user_prefs", new ArrayList<>(List.of(11, 12)));

        String url = AppConfig.apiBaseUrl;
        // AppConfig.apiBaseUrl is a static field that later tests also read, so it is restored
        // before the second build.
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/";
        Robolectric.buildActivity(UserPrefsActivity.class, open).setup();
        AppHost.runServices();
        // The first build's fetch fails and shows the error toast.
        assertEquals("Error al obtener las categorías", ShadowToast.getTextOfLatestToast());

        AppConfig.apiBaseUrl = url;
        UserPrefsActivity prefs = Robolectric.buildActivity(UserPrefsActivity.class, open).setup().get();
        AppHost.runServices();
        box(prefs, "Events").performClick();
        prefs.findViewById(R.id.saveCube).performClick();
        // Only the newly checked Events, id 77, is in the result; the preset ids 11 and 12 passed
        // in user_prefs are not.
        assertEquals(List.of(77), shadowOf(prefs).getResultIntent().getIntegerArrayListExtra("cube_cats"));
    }

    @Test
    public void socialLinksAreChangedOnTheServerAndGoBack() {
        screen.findViewById(R.id.userLinksTxt).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The links screen is started for a result with request code 7998.
        assertEquals(7998, request.requestCode);
        UserRedesActivity links = Robolectric.buildActivity(UserRedesActivity.class, request.intent).setup().get();
        EditText url1 = links.findViewById(R.id.url1);
        assertEquals("https://twitter.com/ana_garcia", url1.getText().toString());

        url1.setText("");
        ((EditText) links.findViewById(R.id.url2)).setText("https://facebook.com/ana.garcia");
        links.findViewById(R.id.saveProfile).performClick();
        AppHost.runServices();
        List<Link> onServer = serverProfile().links;
        // Emptying url1 and filling url2 leaves one link on the server, the Facebook one.
        assertEquals(1, onServer.size());
        assertEquals("https://facebook.com/ana.garcia", onServer.get(0).url);

        // The links screen's result is handed back before reopening, and the new Intent shows the
        // remaining link in the first field.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(links).getResultIntent());
        screen.findViewById(R.id.userLinksTxt).performClick();
        Intent again = shadowOf(screen).getNextStartedActivityForResult().intent;
        links = Robolectric.buildActivity(UserRedesActivity.class, again).setup().get();
        assertEquals("https://facebook.com/ana.garcia", ((EditText) links.findViewById(R.id.url1)).getText().toString());

        // Saving unchanged links asks the server nothing.
        links.findViewById(R.id.saveProfile).performClick();
        // No service Intent is queued after the second save, so unchanged links send no request.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
