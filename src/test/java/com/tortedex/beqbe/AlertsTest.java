/*
 * Checks the alerts screen against StubServer after a login in setUp. Stored alerts show first,
 * and the fetched list then replaces them. Tapping a row either opens the cube it names and marks
 * the alert read on both the server and the local store, or opens the sender's profile. A second
 * account is driven straight through BeqbeClient to create a follow alert that only the server
 * has.
 */
package com.tortedex.beqbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.AlertManager;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.retrofit.RetrofitBuilder;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.views.AlertsActivity;
import com.tortedex.beqbe.views.CubeActivityWebView;
import com.tortedex.beqbe.views.OtherProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * AlertsActivity: the user's alerts from the server, and a tap on one.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private StubServer server;
    private Context app;
    private BeqbeClient client;

    @Before
    public void setUp() {
        server = AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // Built after startServer, so its calls go to this test's server.
        client = RetrofitBuilder.createService(BeqbeClient.class, null);
        MyIntentService.startLogin(app, "ana@example.com", "ana12345");
        // The login's answer and the work it queues run here, which leaves a token and stored
        // alerts.
        AppHost.runServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsServerAlertsAndTapOpensCube() throws Exception {
        // Luis follows Ana again after her login, so only the server knows that alert yet.
        String luis = client.loginUser("luis@example.com", "luis12345", "canalsenior").execute().body().auth_token;
        // Unfollowing and then following again makes the server add a new follow alert for user 1.
        client.unFollowUser(1, luis).execute();
        client.followUser(1, luis).execute();

        AlertsActivity alerts = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        RecyclerView list = alerts.findViewById(R.id.alerts_list);
        // Right after setup the list holds the two stored alerts; the fetch that brings the third
        // runs only in runServices.
        assertEquals(2, list.getAdapter().getItemCount());
        AppHost.runServices();
        assertEquals(3, list.getAdapter().getItemCount());
        // RecyclerView creates its row views only during layout, so the list is measured and laid
        // out at 1080 by 1920 before rows are searched.
        layout(list);
        // New-cube alerts are worded as news.
        View cubeRow = row(list, "Hay una novedad: Paseos por Madrid");

        cubeRow.findViewById(R.id.alertData).performClick();
        Intent opened = AppHost.nextStarted(alerts);
        assertEquals(CubeActivityWebView.class.getName(), opened.getComponent().getClassName());
        assertEquals(1002, opened.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));
        // Runs the read mark that the tap queued, after which both the server's list and
        // AlertManager are checked for alert 4001.
        AppHost.runServices();
        String token = app.getSharedPreferences("MyApp_Settings", 0).getString("auth_token", null);
        for (JsonElement a : client.getAlerts(token, 1, 20, "canalsenior").execute().body().getAsJsonArray()) {
            if (a.getAsJsonObject().get("id").getAsInt() == 4001) {
                assertFalse(a.getAsJsonObject().get("unread").getAsBoolean());
            }
        }
        for (Alert a : AlertManager.getInstance(app).getAlerts()) {
            if (a.id == 4001) assertFalse(a.unread);
        }

        // An alert without a cube opens its sender's profile, from the row and from the avatar.
        layout(list);
        View follow = row(list, "Luis Pérez ha empezado a seguirte");
        follow.findViewById(R.id.alertImage).performClick();
        // The avatar tap opens the sender, user id 2.
        assertEquals(2, AppHost.nextStarted(alerts).getIntExtra("com.tortedex.beqbe.USER_ID", 0));
        follow.findViewById(R.id.alertBtn).performClick();
        opened = AppHost.nextStarted(alerts);
        assertEquals(OtherProfileActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the started intent, so it gets the same extras as the real start.
        OtherProfileActivity profile = Robolectric.buildActivity(OtherProfileActivity.class, opened).setup().get();
        AppHost.runServices();
        // runServices delivered the profile and creations answers, so the name and the creation
        // title are now on screen.
        assertTrue(AppHost.texts(profile.getWindow().getDecorView()).contains("Luis Pérez"));
        assertTrue(AppHost.texts(profile.findViewById(R.id.profile_creations)).contains("Paseos por Madrid"));
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches on the joined text of a row's visible TextViews, and returns null when no
            // laid-out row contains it.
            if (AppHost.texts(list.getChildAt(i)).toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }
}
