/*
 * onCreate takes the slug from the uri and asks MyIntentService to resolve it. The answer comes
 * back as a GET_PROFILE_BYSLUG local broadcast, heard only between onResume and onPause. The
 * resolved id is compared with the logged-in user's stored id to pick the own or the other profile
 * screen. Every path ends in finish, so this activity never stays in the back stack.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.services.MyIntentService;

/**
 * Opens a profile URL (R.string.profile_preurl_search with the slug as its last path segment):
 * the slug is resolved to a user id, whose profile screen then replaces this one.
 */
public class DeepLinksActivity extends AppCompatActivity {

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An id of 0 counts as no user, the same as an error.
            int parsedUserId = intent.getIntExtra("com.tortedex.beqbe.USER_ID", 0);
            if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false) || parsedUserId == 0) {
                Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // The logged-in user's id from the app preferences; with no stored id it reads 0.
            // parsedUserId is never 0 here, so that case always opens another user's profile.
            int mUserId = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getInt("com.tortedex.beqbe.USER_ID", 0);
            boolean isMine = parsedUserId == mUserId;

            Intent profileIntent;
            if (!isMine) {
                profileIntent = new Intent(DeepLinksActivity.this, OtherProfileActivity.class);
                profileIntent.putExtra("com.tortedex.beqbe.USER_ID", parsedUserId);
            } else {
                // The own profile screen gets no USER_ID extra.
                profileIntent = new Intent(DeepLinksActivity.this, ProfileActivityMain.class);
            }
            profileIntent.putExtra("com.tortedex.beqbe.IS_MINE", isMine);
            startActivity(profileIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_links);

        Uri data = getIntent().getData();
        // For a uri whose path is /user/abc, the slug is "abc"; a uri with no path gives null.
        String slug = data != null ? data.getLastPathSegment() : null;
        if (slug == null) {
            // With nothing to resolve, the screen closes at once.
            finish();
            return;
        }
        MyIntentService.startGetProfileBySlug(this, slug);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.tortedex.beqbe.services.action.GET_PROFILE_BYSLUG"));
    }
}
