/*
 * Shows friends with a name and a circular picture, using a different row layout for selected
 * friends. The view type comes from each friend's selected flag, so selection picks the layout
 * when the holder is created, and Glide fills the picture at bind.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.customviews.CircleImageView;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Friends;

public class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.FriendHolder> {

    private final Friends friends;

    private final com.bumptech.glide.request.RequestOptions requestOptions;

    public FriendAdapter(Friends friends) {
        // Kept by reference, so the caller's Friends collection is read directly.
        this.friends = friends;
        requestOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    @Override
    public void onBindViewHolder(FriendHolder holder, int position) {
        Friend friend = friends.get(position);
        holder.name.setText(friend.name);
        Glide.with(holder.image.getContext())
                .load(friend.thumbnail)
                .apply(requestOptions).into(holder.image);
    }

    @Override
    public FriendHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        // Type 1 inflates the selected layout; 0 and any other value use the plain one.
        switch (i) {
            case 1: /* selected */
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.friend_item_selected, viewGroup, false);
                break;

            case 0: /* not selected */
            default:
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.friend_item, viewGroup, false);
                break;
        }

        return new FriendHolder(view);
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public int getItemViewType(int position) {
        Friend friend = friends.get(position);
        // Because the layout depends on selection, toggling selected changes a row's look only
        // once the adapter is told that row changed. The row then gets a holder of the new type.
        return friend.selected ? 1 : 0;
    }

    public class FriendHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final CircleImageView image;

        public FriendHolder(View itemView) {
            super(itemView);
            // Both layouts must define friendNameTxt and friendImage, since one holder class
            // serves both.
            name = itemView.findViewById(R.id.friendNameTxt);
            image = itemView.findViewById(R.id.friendImage);
        }
    }
}
