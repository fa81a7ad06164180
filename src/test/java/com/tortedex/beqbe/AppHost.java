/*
 * Holds the static steps that the Robolectric tests share. startServer must run first in each
 * test, since it points AppConfig at the new StubServer. runServices and nextStarted then advance
 * the main looper and drain the service and activity queues that Robolectric records instead of
 * running. texts and viewWithText search a view tree for what is shown.
 */
package com.tortedex.beqbe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The host's part that the start and the tests share: the server stand-in on a free local port, the
 * service's queued work, and what a screen shows.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Starts the server stand-in and points the app's settings at it. Also starts the manifest's
     * Firebase and Facebook providers, as Android does at the process start.
     */
    public static StubServer startServer() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "com.tortedex.beqbe.canalsenior.firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class,
                "com.tortedex.beqbe.canalsenior.FacebookInitProvider");
        // Port 0 lets the server take a free port, and the base URL is built from the port it
        // actually got.
        StubServer server = StubServer.start(0);
        AppConfig.apiBaseUrl = "http://127.0.0.1:" + server.port() + "/";
        AppConfig.uploadBaseUrl = AppConfig.apiBaseUrl;
        // Group and language are set on every start, so each test begins with the default group
        // and an empty language, whatever an earlier test changed.
        AppConfig.groupEnv = "canalsenior";
        AppConfig.language = "";
        return server;
    }

    /** Lets the main looper run what is due, the splash's delay included. */
    public static void idle() {
        // Advances fake time by two seconds, running every task posted on the main looper within
        // that span; anything posted further ahead stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Runs on MyIntentService each intent that the app started for it, as Android would, until none is
     * left, and delivers the answers.
     */
    public static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Idles first so that service starts still waiting on the main looper are made and queued.
        idle();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            // Intents for other services are taken off the queue and dropped.
            if (MyIntentService.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
                // Runs onHandleIntent synchronously on the test thread. The idle after it delivers
                // the answer broadcasts, and any work their receivers start is queued and picked
                // up by the loop.
                Robolectric.buildIntentService(MyIntentService.class, intent).create().handleIntent().destroy();
                idle();
            }
        }
    }

    /** The broadcasts of an action from now on, in order. */
    public static List<Intent> broadcasts(String action) {
        final List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        // The list fills as broadcasts are delivered, which happens on the main looper, so callers
        // idle before reading it.
        return got;
    }

    /** The activity that the given one started last, or null. */
    public static Intent nextStarted(Activity activity) {
        idle();
        // Takes the intent off Robolectric's queue, so a second call does not return it again.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The texts of the shown TextViews under a view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The first shown TextView under a view whose text is the given one, or null. */
    public static TextView viewWithText(View view, String text) {
        // A hidden view hides its whole subtree, so the search does not descend into it.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares only the characters, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are left out, and the order is depth first, parent before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
