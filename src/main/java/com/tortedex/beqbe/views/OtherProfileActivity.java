/*
 * Adds follow and unfollow to the profile screen that ProfileActivityMain builds. onCreate shows
 * both buttons, a tap starts the matching MyIntentService call for userId, and followReceiver
 * hears the outcome. After a success toast it sends a new page-0 followers request, whose
 * GET_FOLLOWERS answer reaches the parent's receiver and replaces the followers list. The parent's
 * receiver and this one are registered together in onResume and dropped together in onPause.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.services.MyIntentService;

/**
 * Another user's profile (extra USER_ID), with follow and unfollow buttons. A successful follow or
 * unfollow reloads the followers list.
 */
public class OtherProfileActivity extends ProfileActivityMain implements View.OnClickListener {

    private final BroadcastReceiver followReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver serves both actions, and anything that isn't FOLLOW_USER is treated as
            // an unfollow when the toast text is chosen.
            boolean follow = "com.tortedex.beqbe.services.action.FOLLOW_USER".equals(intent.getAction());
            if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                Toast.makeText(context, follow ? R.string.error_seguir : R.string.error_dejar_de_seguir,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, follow ? R.string.siguiendo_usuario : R.string.dejado_de_seguir,
                        Toast.LENGTH_SHORT).show();
                // profile is set only once a GET_PROFILE answer, or for IS_MINE the cached
                // profile, has been shown. Followers are listed by profile id, so no reload is
                // sent before that.
                if (profile != null) {
                    MyIntentService.startGetFollowers(OtherProfileActivity.this, profile.id, 0);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.follow_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.unfollow_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.follow_btn).setOnClickListener(this);
        findViewById(R.id.unfollow_btn).setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(followReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.tortedex.beqbe.services.action.FOLLOW_USER");
        filter.addAction("com.tortedex.beqbe.services.action.UNFOLLOW_USER");
        LocalBroadcastManager.getInstance(this).registerReceiver(followReceiver, filter);
    }

    @Override
    public void onClick(View view) {
        // Only the two buttons get this listener, so any other id is the unfollow button.
        if (view.getId() == R.id.follow_btn) {
            MyIntentService.startFollowUser(this, userId);
        } else {
            MyIntentService.startUnfollowUser(this, userId);
        }
    }
}
