/*
 * Shows a profile screen fed entirely by MyIntentService answers that arrive as local broadcasts.
 * onCreate picks the user id and binds the views. onResume registers receiver and then asks for
 * the profile, creations and boxes, and the profile answer in turn triggers the followers and
 * followed requests by profile id. Each answer replaces its list's adapter wholesale, and the
 * field profile holds the last profile shown, which subclasses read. The requests go out again on
 * every resume, so the screen refreshes each time it comes back.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.adapters.BoxesAdapter;
import com.tortedex.beqbe.adapters.CreationsAdapter;
import com.tortedex.beqbe.adapters.FollowedAdapter;
import com.tortedex.beqbe.adapters.FollowerAdapter;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.model.BoxesNew;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.model.Followeds;
import com.tortedex.beqbe.model.Followers;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.DisplayUtils;

/**
 * A user's profile: name, picture, description, creations, boxes, followers and followed. With
 * IS_MINE (the default) it is the signed-in user's own, read from the stored USER_ID, and offers
 * the edit screen. OtherProfileActivity shows the user of the USER_ID extra.
 */
public class ProfileActivityMain extends AppCompatActivity {

    /**
     * Whose data is requested: the stored USER_ID for one's own profile, else the USER_ID extra,
     * and 0 when that source lacks it.
     */
    protected int userId;
    protected boolean isMine;
    /**
     * Null until showProfile runs; from then on it is the last profile shown.
     */
    protected Profile profile;

    /**
     * 120 dp in pixels, computed once at construction and handed to the creations, followers and
     * followed adapters as their item size.
     */
    private final int itemSize = DisplayUtils.dpToPx(120);

    private ImageView avatarImage;
    private TextView nameText;
    private TextView descriptionText;
    private RecyclerView creationsList;
    private RecyclerView boxesList;
    private RecyclerView followersList;
    private RecyclerView followedList;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On an error only the profile failure is reported. A failed list request returns
            // quietly and leaves that list as it was.
            if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                if ("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())) {
                    Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            switch (intent.getAction()) {
                case "com.tortedex.beqbe.services.action.GET_PROFILE":
                    // showProfile must run first, because it sets profile, whose id the two
                    // requests below read.
                    showProfile((Profile) intent.getSerializableExtra("com.tortedex.beqbe.PROFILE"));
                    // Followers and followed are listed by profile id, not by user id.
                    MyIntentService.startGetFollowers(ProfileActivityMain.this, profile.id, 0);
                    MyIntentService.startGetFollowed(ProfileActivityMain.this, profile.id, 0);
                    break;
                case "com.tortedex.beqbe.services.action.GET_CREATIONS":
                    // The adapter gets the signed-in user's stored id, not userId, so on another
                    // user's profile it still receives the viewer's id.
                    creationsList.setAdapter(new CreationsAdapter(
                            (Creations) intent.getSerializableExtra("com.tortedex.beqbe.CREATIONS"),
                            itemSize, getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getInt("com.tortedex.beqbe.USER_ID", 0)));
                    break;
                case "com.tortedex.beqbe.services.action.GET_BOXES":
                    BoxesNew boxes = (BoxesNew) intent.getSerializableExtra("boxes");
                    // A missing boxes extra becomes an empty BoxesNew, so the adapter never
                    // receives null.
                    boxesList.setAdapter(new BoxesAdapter(boxes != null ? boxes : new BoxesNew()));
                    break;
                case "com.tortedex.beqbe.services.action.GET_FOLLOWERS":
                    followersList.setAdapter(new FollowerAdapter(
                            (Followers) intent.getSerializableExtra("com.tortedex.beqbe.FOLLOWERS"), itemSize));
                    break;
                case "com.tortedex.beqbe.services.action.GET_FOLLOWED":
                    followedList.setAdapter(new FollowedAdapter(
                            (Followeds) intent.getSerializableExtra("com.tortedex.beqbe.FOLLOWEDS"), itemSize));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // An absent extra means true, so a plain start of this screen shows one's own profile.
        isMine = getIntent().getBooleanExtra("com.tortedex.beqbe.IS_MINE", true);
        userId = isMine
                ? getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getInt("com.tortedex.beqbe.USER_ID", 0)
                : getIntent().getIntExtra("com.tortedex.beqbe.USER_ID", 0);

        avatarImage = (ImageView) findViewById(R.id.profile_avatar);
        nameText = (TextView) findViewById(R.id.profile_name);
        descriptionText = (TextView) findViewById(R.id.profile_description);
        creationsList = (RecyclerView) findViewById(R.id.profile_creations);
        boxesList = (RecyclerView) findViewById(R.id.profile_boxes);
        followersList = (RecyclerView) findViewById(R.id.profile_followers);
        followedList = (RecyclerView) findViewById(R.id.profile_followed);

        if (isMine) {
            View editButton = findViewById(R.id.edit_profile_btn);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(ProfileActivityMain.this, EditProfileActivity.class));
                }
            });
            // Shows the profile the controller already holds at once, and the GET_PROFILE answer
            // requested in onResume overwrites it. Another user's screen stays blank until its
            // answer arrives.
            Profile cached = ProfileController.getInstance(this).getProfile();
            if (cached != null) showProfile(cached);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Answers that arrive while paused are lost, and
        // the next onResume asks again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Registers first and then asks for everything, so coming back (from the edit screen, for one)
     * shows fresh data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.tortedex.beqbe.services.action.GET_PROFILE");
        filter.addAction("com.tortedex.beqbe.services.action.GET_CREATIONS");
        filter.addAction("com.tortedex.beqbe.services.action.GET_BOXES");
        filter.addAction("com.tortedex.beqbe.services.action.GET_FOLLOWERS");
        filter.addAction("com.tortedex.beqbe.services.action.GET_FOLLOWED");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Followers and followed are not asked for here; they wait for the profile answer, which
        // carries the profile id.
        MyIntentService.startGetProfile(this, userId, isMine);
        MyIntentService.startGetCreationsForCube(this, userId);
        MyIntentService.startGetBoxes(this, userId);
    }

    private void showProfile(Profile p) {
        profile = p;
        nameText.setText(p.name);
        descriptionText.setText(p.description);
        // default_picture is shown while the thumbnail loads and also when loading fails.
        Glide.with(this)
                .load(p.thumbnail)
                .apply(new RequestOptions().placeholder(R.drawable.default_picture).error(R.drawable.default_picture))
                .into(avatarImage);
    }
}
