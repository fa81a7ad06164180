/*
 * Logs in through MyIntentService in setUp and keeps the token, then presses log out on
 * EditProfileActivity and checks both outcomes. On success the grid opens as a new task,
 * MyApp_Settings and the alert, conversation and profile stores are empty, and the old token no
 * longer works on StubServer. On a refused log-out the token and the screen stay.
 */
package com.tortedex.beqbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.AlertManager;
import com.tortedex.beqbe.controllers.ConversationsController;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.retrofit.RetrofitBuilder;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.views.EditProfileActivity;
import com.tortedex.beqbe.views.MainCubesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Log out from EditProfileActivity: the server session ends and the local session and stores are
 * cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private StubServer server;
    private Context app;
    private String token;

    @Before
    public void setUp() {
        server = AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        MyIntentService.startLogin(app, "ana@example.com", "ana12345");
        AppHost.runServices();
        // Kept so the test can call the server with it after the app has dropped it.
        token = prefs().getString("auth_token", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logoutClearsSessionAndStores() throws Exception {
        // Alerts must be present after login, or their emptiness below would prove nothing.
        assertFalse(AlertManager.getInstance(app).getAlerts().isEmpty());
        EditProfileActivity edit = logOut();

        Intent next = AppHost.nextStarted(edit);
        assertEquals(MainCubesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Every setting is removed, not only the token.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(AlertManager.getInstance(app).getAlerts().isEmpty());
        assertNull(ConversationsController.getInstance(app).getConversations());
        assertNull(ProfileController.getInstance(app).getProfile());
        // A 401 for the old token shows that the session ended on the server, not only on the
        // device.
        assertEquals(401, client().getAlerts(token, 1, 20, "canalsenior").execute().code());
    }

    @Test
    public void logoutRefusedKeepsSession() throws Exception {
        // The server already ended the session, so it refuses the log-out with 401.
        client().closeSession(token).execute();
        EditProfileActivity edit = logOut();

        assertEquals(app.getString(R.string.error_cerrando_sesion), ShadowToast.getTextOfLatestToast());
        assertEquals(token, prefs().getString("auth_token", null));
        assertNull(AppHost.nextStarted(edit));
    }

    private EditProfileActivity logOut() {
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // Lets the edit screen's own loading finish before the tap, so the second run handles only
        // the log-out call.
        AppHost.runServices();
        edit.findViewById(R.id.cerrarSesionTxt).performClick();
        AppHost.runServices();
        return edit;
    }

    private static BeqbeClient client() {
        return RetrofitBuilder.createService(BeqbeClient.class, null);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
    }
}
