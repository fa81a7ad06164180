/*
 * Robolectric tests against a StubServer started and stopped around each test. Two of them log in
 * as Ana first through loginAsAna; the third runs with no session. Screens are built from intents
 * carrying USER_ID and IS_MINE. Each button click is followed by AppHost.runServices, so the toast
 * and the refreshed lists can be read afterwards. The server's data is the shared fixture: at the
 * start Ana and Luis follow each other, and user 999 does not exist.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.tortedex.beqbe.AppHost;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.services.MyIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/**
 * Profiles: another user's profile with follow and unfollow, one's own profile
 * with its way into the edit screen, and the errors these show.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Context app = RuntimeEnvironment.getApplication();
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
     * Running the queued login work before returning means any screen built afterwards already has
     * Ana's session.
     */
    private void loginAsAna() {
        MyIntentService.startLogin(app, "ana@example.com", "ana12345");
        AppHost.runServices();
    }

    /**
     * Opens user 2 as someone else's profile (IS_MINE false) and runs its loading work, so the
     * profile is shown when this returns.
     */
    private OtherProfileActivity openLuis() {
        Intent open = new Intent(app, OtherProfileActivity.class)
                .putExtra("com.tortedex.beqbe.USER_ID", 2)
                .putExtra("com.tortedex.beqbe.IS_MINE", false);
        OtherProfileActivity screen = Robolectric.buildActivity(OtherProfileActivity.class, open).setup().get();
        AppHost.runServices();
        return screen;
    }

    private static List<String> followers(OtherProfileActivity screen) {
        return AppHost.texts(screen.findViewById(R.id.profile_followers));
    }

    @Test
    public void otherProfileShowsListsAndFollowsAndUnfollows() {
        loginAsAna();
        OtherProfileActivity screen = openLuis();

        List<String> shown = AppHost.texts(screen.getWindow().getDecorView());
        // Passing the shown texts as the message prints them all if the name is missing.
        assertTrue(shown.toString(), shown.contains("Luis Pérez"));
        assertTrue(shown.contains("Organizo paseos y excursiones."));
        assertTrue(AppHost.texts(screen.findViewById(R.id.profile_creations)).contains("Paseos por Madrid"));
        // Ana is in both lists, so the unfollow below has an entry to remove.
        assertEquals(List.of("Ana García"), AppHost.texts(screen.findViewById(R.id.profile_followed)));
        assertEquals(List.of("Ana García"), followers(screen));

        screen.findViewById(R.id.unfollow_btn).performClick();
        AppHost.runServices();
        // Unfollowing refreshes the followers list as well as showing the toast, so Ana disappears
        // from it.
        assertEquals("Has dejado de seguir a este usuario", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), followers(screen));

        screen.findViewById(R.id.follow_btn).performClick();
        AppHost.runServices();
        assertEquals("Ahora sigues a este usuario", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Ana García"), followers(screen));

        // Following twice is refused by the server, and the list stays as it was.
        screen.findViewById(R.id.follow_btn).performClick();
        AppHost.runServices();
        // This is the same toast as for a refused follow without a session, so only the unchanged
        // list shows that the state was kept.
        assertEquals("Error al seguir al usuario", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Ana García"), followers(screen));
    }

    @Test
    public void ownProfileShowsFollowedAndOpensTheEditScreen() {
        loginAsAna();
        // Built with no extras, the own-profile screen loads the logged-in user.
        ProfileActivityMain screen = Robolectric.buildActivity(ProfileActivityMain.class).setup().get();
        AppHost.runServices();

        assertTrue(AppHost.texts(screen.getWindow().getDecorView()).contains("Ana García"));
        assertEquals(List.of("Luis Pérez"), AppHost.texts(screen.findViewById(R.id.profile_followed)));
        // No follow button text appears on one's own profile.
        assertFalse(AppHost.texts(screen.getWindow().getDecorView()).contains("Seguir"));

        screen.findViewById(R.id.edit_profile_btn).performClick();
        // Only the started intent is checked; the edit screen itself is not built here.
        assertEquals(EditProfileActivity.class.getName(), AppHost.nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void withoutSessionFollowIsRefusedAndUnknownProfileFails() {
        // Without logging in the profile still loads, so viewing needs no session, while follow
        // and unfollow below fail.
        OtherProfileActivity screen = openLuis();
        assertTrue(AppHost.texts(screen.getWindow().getDecorView()).contains("Luis Pérez"));

        screen.findViewById(R.id.follow_btn).performClick();
        AppHost.runServices();
        assertEquals("Error al seguir al usuario", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.unfollow_btn).performClick();
        AppHost.runServices();
        assertEquals("Error al dejar de seguir al usuario", ShadowToast.getTextOfLatestToast());

        Intent unknown = new Intent(app, OtherProfileActivity.class).putExtra("com.tortedex.beqbe.USER_ID", 999)
                .putExtra("com.tortedex.beqbe.IS_MINE", false);
        // The returned controller is not kept; only the error toast for the unknown user 999 is
        // checked.
        Robolectric.buildActivity(OtherProfileActivity.class, unknown).setup();
        AppHost.runServices();
        assertEquals("Error al obtener el perfil", ShadowToast.getTextOfLatestToast());
    }
}
