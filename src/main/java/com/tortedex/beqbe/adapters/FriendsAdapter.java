/*
 * Shows a list of friends, each with a name and a round avatar. Rows are inflated from one layout.
 * The avatar is loaded through Glide with shared options, which show the default picture while
 * loading or on failure.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.customviews.CircleImageView;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Friends;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendViewHolder> {

    private final Friends friends;
    private final com.bumptech.glide.request.RequestOptions requestOptions;

    public FriendsAdapter(Friends friends ) {
        // Held by reference, so changes made by the caller need a notify call before they appear.
        this.friends = friends;
        requestOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }


    @Override
    public void onBindViewHolder(final FriendViewHolder holder, int position) {
        final Friend friend = friends.get(position);


        holder.nameText.setText(friend.name);
        // The load runs even when the thumbnail is missing, and the shared options show
        // default_picture instead. Starting a new load on the same view also replaces a recycled
        // holder's earlier request.
        com.bumptech.glide.Glide.with(holder.avatarImage.getContext())
                .load(friend.thumbnail)
                .apply(requestOptions)
                .into(holder.avatarImage);
    }

    @Override
    public FriendViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.beqbe_friend_item, parent, false);
        return new FriendViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {

        final TextView nameText;
        final CircleImageView avatarImage;

        public FriendViewHolder(final View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.friendNameTxt);
            avatarImage = (CircleImageView) view.findViewById(R.id.friendImage);
        }
    }
}
