/*
 * Shows a grid of a user's creations as fixed-size square thumbnails with a title strip. A tap
 * opens the creation in CubeActivityWebView. The constructor takes the cell size, and each view
 * holder applies it once. A saved icon marks creations that are private and belong to the current
 * user.
 */
package com.tortedex.beqbe.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.views.CubeActivityWebView;

public class CreationsAdapter extends RecyclerView.Adapter<CreationsAdapter.CreationViewHolder> {

    private final Creations creations;
    private final int itemSize;
    private final int currentUserId;
    private final com.bumptech.glide.request.RequestOptions requestOptions;
    public CreationsAdapter(Creations creations, int itemSize, int currentUserId) {
        // A null list becomes an empty Creations, so getItemCount and get never see null.
        if (creations ==null)
            this.creations = new Creations();
        else
            this.creations = creations;
        this.itemSize = itemSize;
        this.currentUserId = currentUserId;
        requestOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);

    }
    /*
     * This method is called when binding the data to the views being
     * created in RecyclerView
     */
    @Override
    public void onBindViewHolder(CreationViewHolder holder, int position) {

        final Creation creation = creations.get(position);
        holder.titleText.setText(creation.name);
        // The icon shows only when the creation is not public and the current user created it;
        // otherwise it is hidden, so a recycled holder does not keep it.
        if (!creation.is_public && currentUserId == creation.creator_user_id) {
            holder.savedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.savedIcon.setVisibility(View.GONE);
        }

        // Loaded even when the thumbnail is missing; the shared options then show default_picture
        // as placeholder or error image.
        com.bumptech.glide.Glide.with(holder.thumbnail.getContext())
                .load(creation.thumbnail)
                .apply(requestOptions)
                .into(holder.thumbnail);
    }
    /*
     * Inflates the item layout for a new view holder
     */
    @Override
    public CreationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.qube_list_item_2, parent, false);

        return new CreationViewHolder(view);
    }
    /*
     * This method returns the number of items present in the list
     */
    @Override
    public int getItemCount() {
        return creations.size();
    }

    /*
     * This is the viewholder class. It holds the item views and
     * opens the selected creation when clicked
     */
    class CreationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleText;
        private SquareImageView thumbnail;
        private AppCompatImageView savedIcon;

        @Override
        public void onClick(View v) {
            // Read at click time so the tap opens the creation now at that position.
            int adapterPosition = getAdapterPosition();
            Creation creation = creations.get(adapterPosition);
            Intent intent = new Intent(v.getContext(), CubeActivityWebView.class);
            intent.putExtra("com.tortedex.beqbe.CUBE_ID", creation.id);
            // The whole creation object goes into the intent along with its id, so Creation must
            // be a type putExtra accepts.
            intent.putExtra("com.tortedex.beqbe.CUBE", creation);
            v.getContext().startActivity(intent);

        }

        private CreationViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.qube_title);
            thumbnail = (SquareImageView) view.findViewById(R.id.imageView2);
            savedIcon = (AppCompatImageView) view.findViewById(R.id.savedCube);
            // The cast requires the thumbnail to sit in a RelativeLayout in qube_list_item_2.
            final RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)thumbnail.getLayoutParams();
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;

            final RelativeLayout.LayoutParams txtLayoutParams =
                    (RelativeLayout.LayoutParams)titleText.getLayoutParams();
            // The title strip is a third of the cell, rounded: itemSize 200 gives round(66.67) =
            // 67 pixels.
            txtLayoutParams.height = Math.round(itemSize/3.0f);

            // The holder listens on the whole row, so a tap anywhere on the item opens the
            // creation.
            view.setOnClickListener(this);
        }
    }
}
