/*
 * Shows a grid of cubes as square thumbnails, with a saved icon and a video icon. A tap follows
 * one of three paths, chosen from the stored login state and the cube's fields. A guest who taps a
 * cube with privacy_level 0 or below is asked to sign in. A profile-type cube opens a search deep
 * link. Any other cube opens in CubeActivityWebView.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.views.CubeActivityWebView;
import com.tortedex.beqbe.views.DeepLinksActivity;
import com.tortedex.beqbe.views.HomeActivity;

public class CubesAdapter extends RecyclerView.Adapter<CubesAdapter.CubeViewHolder> {

    private final Cubes cubes;
    private final int itemSize;
    private final int currentUserId;
    private final com.bumptech.glide.request.RequestOptions requestOptions;
    public CubesAdapter(Cubes cubes, int itemSize, int currentUserId) {
        this.cubes = cubes;
        this.itemSize = itemSize;
        this.currentUserId = currentUserId;
        requestOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    /**
     * A code is treated as video when it starts with lowercase "v"; a null code is not video.
     */
    private boolean isVideoCode(String code) {
        if (code != null) {
            return code.startsWith("v");
        } else return false;
    }

    /*
     * This method is called when binding the data to the views being
     * created in RecyclerView
     */
    @Override
    public void onBindViewHolder(CubeViewHolder holder, int position) {

        final Cube cube = cubes.get(position);
        holder.titleText.setText(cube.name);

        // The saved icon shows only for cubes with privacy_level 0 created by the current user.
        // Visibility is set on both branches so recycled holders are reset.
        if (cube.privacy_level == 0 && cube.creator_user_id == currentUserId) {
            holder.savedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.savedIcon.setVisibility(View.GONE);
        }
        if (isVideoCode(cube.code)) {
            holder.videoIcon.setVisibility(View.VISIBLE);
        } else {
            holder.videoIcon.setVisibility(View.GONE);
        }
        // A null thumbnail object skips Glide: pending loads are cancelled and the default picture
        // is set. Otherwise getExternal supplies the URL.
        if (cube.thumbnail == null) {
            com.bumptech.glide.Glide.with(holder.itemView.getContext()).clear(holder.thumbnail);
            holder.thumbnail.setImageResource(R.drawable.default_picture);
        } else {
            com.bumptech.glide.Glide.with(holder.thumbnail.getContext())
                    .load(cube.thumbnail.getExternal())
                    .apply(requestOptions)
                    .into(holder.thumbnail);
        }
    }
    /*
     * Inflates the item layout for a new view holder
     */
    @Override
    public CubeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.qube_list_item_2, parent, false);

        return new CubeViewHolder(view);
    }
    /*
     * This method returns the number of items present in the list
     */
    @Override
    public int getItemCount() {
        return cubes.size();
    }

    /*
     * This is the viewholder class. It holds the item views and
     * opens the selected cube or profile when clicked
     */
    class CubeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleText;
        private SquareImageView thumbnail;
        private AppCompatImageView savedIcon;
        private AppCompatImageView videoIcon;


        /**
         * Reads the same preferences file as the app. Either a non-zero stored user id or a
         * non-empty auth token counts as logged in.
         */
        private boolean isLoggedIn(Context context) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "MyApp_Settings", Context.MODE_PRIVATE);
            int userId = sharedPrefs.getInt("com.tortedex.beqbe.USER_ID", 0);
            String token = sharedPrefs.getString("auth_token", null);
            return (userId != 0 || !TextUtils.isEmpty(token));
        }

        @Override
        public void onClick(View v) {
            final int adapterPosition = getAdapterPosition();
            final Cube cube = cubes.get(adapterPosition);
            final Context context = v.getContext();
            // For example, a guest tapping a cube with privacy_level 0 sees the dialog. The same
            // guest tapping a cube with privacy_level 1 opens it.
            if (!isLoggedIn(context) && cube.privacy_level <= 0) {
                androidx.appcompat.app.AlertDialog.Builder builder =
                        new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyleDos);
                        builder.setTitle(R.string.need_login_title);
                        builder.setMessage(R.string.need_login_msg);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK sends the user to HomeActivity; Cancel only closes the
                                // dialog.
                                Intent intent = new Intent(context, HomeActivity.class);
                                context.startActivity(intent);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
            } else {
                // The type match ignores case, so "Profile" also counts.
                if ("profile".equalsIgnoreCase(cube.type)) {
                    // The cube's slug fills the format placeholder of profile_preurl_search.
                    String profileSearchUrl = String.format(context.getString(R.string.profile_preurl_search), cube.slug);
                    Intent deeplink = new Intent(context, DeepLinksActivity.class);
                    // FLAG_ACTIVITY_NO_HISTORY keeps the deep-link activity off the back stack
                    // once the user leaves it.
                    deeplink.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    deeplink.setData(Uri.parse(profileSearchUrl));
                    context.startActivity(deeplink);
                }
                else {
                    Intent intent = new Intent(v.getContext(), CubeActivityWebView.class);
                    intent.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
                    // The cube object itself is passed along with its id, so Cube must be a type
                    // putExtra accepts.
                    intent.putExtra("com.tortedex.beqbe.CUBE", cube);
                    context.startActivity(intent);
                }
            }

        }

        private CubeViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.qube_title);
            thumbnail = (SquareImageView) view.findViewById(R.id.imageView2);
            savedIcon = (AppCompatImageView) view.findViewById(R.id.savedCube);
            videoIcon = (AppCompatImageView) view.findViewById(R.id.videoCube);
            // The cast requires the thumbnail's parent in qube_list_item_2 to be a RelativeLayout;
            // the cell becomes itemSize by itemSize.
            final RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)thumbnail.getLayoutParams();
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;

            view.setOnClickListener(this);
        }
    }
}
