/*
 * Calls MyFirebaseMessagingService directly, as Robolectric builds it, with a push payload and
 * with new tokens. It then checks Robolectric's notification shadow, the activities a tap leads
 * through, the shared preferences, and the server through a Retrofit client. setUp does no login,
 * so both tests start logged out.
 */
package com.tortedex.beqbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.AlertManager;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.retrofit.RetrofitBuilder;
import com.tortedex.beqbe.services.MyFirebaseMessagingService;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.views.AlertsActivity;
import com.tortedex.beqbe.views.MainCubesActivity;
import com.tortedex.beqbe.views.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

/**
 * The push path: a message posts a notification that opens the alert, and a new FCM token goes
 * to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * One alert, id 5001, whose text holds bold HTML tags and whose attached cube is 1001. The
     * notification shows the text with the tags removed.
     */
    private static final String ALERT = "{\"id\":5001,\"text\":\"Nuevo cubo: <b>Recetas de otoño</b>\","
            + "\"unread\":true,\"attached_qube\":{\"id\":1001}}";

    private StubServer server;
    private Context app;
    private MyFirebaseMessagingService messaging;

    @Before
    public void setUp() {
        server = AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pushMessageNotifiesAndOpensAlerts() {
        // The payload goes under the "message" data key. The notification's tap intent carries it
        // back under the same key.
        messaging.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").addData("message", ALERT).build());

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Nuevo cubo: Recetas de otoño", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent returns the Intent wrapped inside the notification's PendingIntent.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(ALERT, tap.getStringExtra("message"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // SplashActivity reads the "message" extra, routes to AlertsActivity and stores the alert
        // first in AlertManager, hence id 5001.
        Intent next = AppHost.nextStarted(splash);
        assertEquals(AlertsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5001, AlertManager.getInstance(app).getAlerts().get(0).id);
        // A message that is no alert still leads on, to the home screen.
        Intent other = new Intent(app, SplashActivity.class).putExtra("message", "no es una alerta");
        SplashActivity otherSplash = Robolectric.buildActivity(SplashActivity.class, other).setup().get();
        assertEquals(MainCubesActivity.class.getName(), AppHost.nextStarted(otherSplash).getComponent().getClassName());
        // Opened with the intent the splash produced, so it starts with the pushed alert.
        AlertsActivity alerts = Robolectric.buildActivity(AlertsActivity.class, next).setup().get();
        RecyclerView list = alerts.findViewById(R.id.alerts_list);
        // Logged out, the server refuses the alerts with 401 and the pushed one stays shown.
        AppHost.runServices();
        // The server answers 401 while logged out, and the list still has exactly the one pushed
        // alert.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(AppHost.texts(list).contains("Nuevo cubo: Recetas de otoño"));
    }

    @Test
    public void newTokenGoesToServer() throws Exception {
        // A token that comes before the login is refused (401) and sent again at login.
        messaging.onNewToken("token-antes");
        AppHost.runServices();
        assertNull(prefs().getString("com.tortedex.beqbe.FCM_TOKEN", null));
        // The login resends the token refused earlier, and it is saved once the server accepts it.
        MyIntentService.startLogin(app, "ana@example.com", "ana12345");
        AppHost.runServices();
        assertEquals("token-antes", prefs().getString("com.tortedex.beqbe.FCM_TOKEN", null));

        messaging.onNewToken("token-nuevo");
        AppHost.runServices();
        assertEquals("token-nuevo", prefs().getString("com.tortedex.beqbe.FCM_TOKEN", null));
        // The sended_to_server flag is set once a token has been accepted.
        assertTrue(prefs().getBoolean("sended_to_server", false));
        // The server holds both tokens: it can delete each.
        BeqbeClient client = RetrofitBuilder.createService(BeqbeClient.class, null);
        String session = prefs().getString("auth_token", null);
        for (String token : new String[]{"token-antes", "token-nuevo"}) {
            JsonObject body = new JsonObject();
            body.addProperty("token", token);
            // A 204 for each token shows the server holds both the first and the replacing token.
            assertEquals(204, client.deleteFCMToken(body, session).execute().code());
        }
    }

    private SharedPreferences prefs() {
        // The preferences file the app itself reads and writes, "MyApp_Settings".
        return app.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
    }
}
