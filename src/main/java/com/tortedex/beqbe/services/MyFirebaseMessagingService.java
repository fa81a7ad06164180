/*
 * Receives Firebase push traffic. A new token is saved in preferences and handed to
 * MyIntentService, and getFcmToken reads it back later. Each data message is parsed into an Alert
 * and stored through AlertManager. The message is then shown as a system notification whose tap
 * opens SplashActivity with the raw JSON.
 */
package com.tortedex.beqbe.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.AlertManager;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.views.SplashActivity;

/**
 * Push entry point. A push carries its alert as JSON in the "message" data field, the same extra
 * that SplashActivity reads when a notification is tapped.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String PREFS_NAME = "MyApp_Settings";
    /**
     * The current token. MyIntentService keeps the last one the server confirmed under
     * com.tortedex.beqbe.FCM_TOKEN and resends when they differ.
     */
    private static final String PREF_FCM_TOKEN = "fcm_token";
    /**
     * The channel id is kept by the system, so a different value creates a separate channel that
     * does not inherit the user's settings.
     */
    private static final String CHANNEL_ID = "alerts";

    /**
     * Returns null until onNewToken has stored a token on this install.
     */
    public static String getFcmToken(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_FCM_TOKEN, null);
    }

    @Override
    public void onNewToken(String token) {
        // The token is saved before it is handed on, so getFcmToken sees it whatever happens to
        // the upload; apply writes asynchronously.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREF_FCM_TOKEN, token).apply();
        MyIntentService.startUpdateFcmToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String message = remoteMessage.getData().get("message");
        // Data without a message member produces neither an alert nor a notification.
        if (message == null) return;

        Alert alert;
        try {
            // Malformed JSON makes Gson throw, and the push is then dropped with only a stack
            // trace.
            alert = new Gson().fromJson(message, Alert.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The alert is stored before any notification work, so it is kept even if showing the
        // notification fails.
        AlertManager.getInstance(this).addAlert(alert);

        Intent intent = new Intent(this, SplashActivity.class);
        // The raw JSON is passed on rather than the parsed Alert, so the receiving screen parses
        // it again.
        intent.putExtra("message", message);
        // NEW_TASK is required to start an activity from a service; CLEAR_TASK drops the existing
        // task, so the app restarts at the splash screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // alert.id is the request code, so each alert gets its own PendingIntent. For example,
        // alerts 5 and 7 keep separate intents, and a second push for 5 replaces the first one's
        // extras through FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, alert.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Channels exist from Android 8.0. This runs on every push; recreating an existing channel
        // keeps the settings the user gave it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.alertas), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo_beqbe)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(Html.fromHtml(alert.text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Using alert.id as the notification id means a later push with the same id replaces the
        // earlier notification instead of adding one.
        NotificationManagerCompat.from(this).notify(alert.id, builder.build());
    }
}
