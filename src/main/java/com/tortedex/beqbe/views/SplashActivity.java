package com.tortedex.beqbe.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.AlertManager;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.utils.AppConfig;

public class SplashActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Subscribe to main topic if user want to get global notifications
        SharedPreferences prefs = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        // Subscription is on by default. Only an explicit false stored in the settings skips it.
        boolean enabled = prefs.getBoolean("enableNotifications", true);
        if(enabled) {
            FirebaseMessaging.getInstance().subscribeToTopic(AppConfig.notificationTopic);
            Log.d("Notifications", "Subscribed to topic: " + AppConfig.notificationTopic);
        }

        // Proceed to next activity after 1.5 seconds
        final Handler handler = new Handler();
        // After the delay, a "message" extra is read as an alert and the alerts screen opens.
        // Without it, or when it is no alert, the main cube list opens.
        handler.postDelayed(() -> {
            Bundle extras = getIntent().getExtras();
            if(extras != null){
                for (String key: extras.keySet()) {
                    Log.d("Notifications", "Extras received at onCreate:  Key: " + key
                            + " Value: " + extras.get(key));
                }
            }
            if(extras != null && extras.keySet().contains("message")) {
                    JsonParser parser=new JsonParser();
                    try {
                        String message = String.valueOf(extras.get("message"));
                        // The message must be a JSON object that Gson can map to Alert. The alert
                        // is stored before the alerts screen starts.
                        JsonObject alertObj = parser.parse(message).getAsJsonObject();
                        Log.d("Notifications", message);
                        Gson gson = new Gson();
                        Alert alert = gson.fromJson(alertObj, Alert.class);
                        AlertManager.getInstance(this).addAlert(alert);
                        Intent i = new Intent(this, AlertsActivity.class);
                        startActivity(i);
                        finish();
                    } catch (Exception e) {
                        // A message that is no alert still leads on, to the main cube list.
                        e.printStackTrace();
                        startActivity(new Intent(this, MainCubesActivity.class));
                        finish();
                    }
                } else {
                    Intent i = new Intent(this, MainCubesActivity.class);
                    startActivity(i);
                    finish();
                }
        }, 1500);
    }
}
