/*
 * Shows the accounts that follow a user as a list of names with square pictures, and opens
 * OtherProfileActivity for the tapped one. The Followers collection is read by position both when
 * binding and in the click handler.
 */
package com.tortedex.beqbe.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.model.Follower;
import com.tortedex.beqbe.model.Followers;
import com.tortedex.beqbe.views.OtherProfileActivity;

public class FollowerAdapter extends RecyclerView.Adapter<FollowerAdapter.FollowerHolder> {

    private final Followers followers;

    private final com.bumptech.glide.request.RequestOptions requestOptions;

    private final int cubeSize;

    public FollowerAdapter(Followers followers, int cubeSize) {
        // A null collection becomes an empty Followers, so getItemCount and binding never see
        // null.
        if (followers == null) {
            this.followers = new Followers();
        } else {
            this.followers = followers;
        }

        this.cubeSize = cubeSize;

        // The disk cache keeps the decoded resource; the default picture shows while loading and
        // if the load fails.
        requestOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    @Override
    public void onBindViewHolder(FollowerHolder holder, int position) {
        Follower fr = followers.get(position);
        holder.title.setText(fr.name);
        Glide.with(holder.image.getContext())
                .load(fr.thumbnail)
                .apply(requestOptions).into(holder.image);
    }

    @Override
    public FollowerHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.qube_list_item_2, viewGroup, false);
        return new FollowerHolder(view);
    }

    @Override
    public int getItemCount() {
        return followers.size();
    }

    class FollowerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        private SquareImageView image;

        private FollowerHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.qube_title);
            image = itemView.findViewById(R.id.imageView2);
            // The shared list item layout has a saved-cube marker, which this list hides.
            itemView.findViewById(R.id.savedCube).setVisibility(View.GONE);
            // The cast requires the image's parent in qube_list_item_2 to be a RelativeLayout;
            // width and height are both set to cubeSize.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
            params.width = cubeSize;
            params.height = cubeSize;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time rather than at bind, so it follows the item after
            // list changes.
            int position = getAdapterPosition();
            Follower fr = followers.get(position);

            Intent intent = new Intent(view.getContext(), OtherProfileActivity.class);
            // The profile screen receives IS_MINE as false and the follower's user_id.
            intent.putExtra("com.tortedex.beqbe.IS_MINE", false);
            intent.putExtra("com.tortedex.beqbe.USER_ID", fr.user_id);
            view.getContext().startActivity(intent);
        }
    }
}
