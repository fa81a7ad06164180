/*
 * Shows the accounts a user follows as a list of names with square pictures, and opens
 * OtherProfileActivity for the tapped one. The Followeds collection is read by position both when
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
import com.tortedex.beqbe.model.Followed;
import com.tortedex.beqbe.model.Followeds;
import com.tortedex.beqbe.views.OtherProfileActivity;

public class FollowedAdapter extends RecyclerView.Adapter<FollowedAdapter.FollowedHolder> {

    private final Followeds followeds;

    private final com.bumptech.glide.request.RequestOptions requestOptions;

    private final int cubeSize;

    public FollowedAdapter(Followeds followeds, int cubeSize) {
        // A null collection is replaced by an empty one, so getItemCount and binding never see
        // null.
        if (followeds == null) {
            this.followeds = new Followeds();
        } else {
            this.followeds = followeds;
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
    public void onBindViewHolder(FollowedHolder holder, int position) {
        Followed fr = followeds.get(position);
        holder.title.setText(fr.name);
        Glide.with(holder.image.getContext())
                .load(fr.thumbnail)
                .apply(requestOptions).into(holder.image);
    }

    @Override
    public FollowedHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.qube_list_item_2, viewGroup, false);
        return new FollowedHolder(view);
    }

    @Override
    public int getItemCount() {
        return followeds.size();
    }

    class FollowedHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        private SquareImageView image;

        private FollowedHolder(View itemView) {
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
            // The position is read at click time, so it follows the item even if the list changed
            // after binding.
            int position = getAdapterPosition();
            Followed fr = followeds.get(position);

            Intent intent = new Intent(view.getContext(), OtherProfileActivity.class);
            // The profile screen receives IS_MINE as false and the followed account's user_id.
            intent.putExtra("com.tortedex.beqbe.IS_MINE", false);
            intent.putExtra("com.tortedex.beqbe.USER_ID", fr.user_id);
            view.getContext().startActivity(intent);
        }
    }
}
