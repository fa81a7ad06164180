package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.b_2;
import com.bumptech.glide.load.engine.h;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.customviews.CircleImageView;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Friends;

/**
 * Friends list whose rows switch layout by selection state.
 */
public class FriendAdapter extends RecyclerView.g<FriendAdapter.FriendHolder> {

    private final Friends friends;

    private final com.bumptech.glide.request.e_2 requestOptions;

    public FriendAdapter(Friends friends) {
        // The list is held by reference, not copied, so changes to it show here once rows are
        // rebound.
        this.friends = friends;
        requestOptions = new com.bumptech.glide.request.e_2()
                .e(h.d)
                .W(R.drawable.default_picture)
                .h(R.drawable.default_picture);
    }

    @Override
    public void s(FriendHolder holder, int position) {
        Friend friend = friends.get(position);
        holder.name.setText(friend.name);
        b_2.t(holder.image.getContext())
                .v(friend.thumbnail)
                .a(requestOptions).w0(holder.image);
    }

    @Override
    public FriendHolder u(ViewGroup viewGroup, int i) {
        View view;
        // Type 1 is the selected layout; any other value gets the plain one. Both layouts must
        // contain friendNameTxt and friendImage.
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
    public int d() {
        return friends.size();
    }

    @Override
    public int f(int position) {
        Friend friend = friends.get(position);
        // Because the type follows selected, toggling it changes a row's layout only once that row
        // is laid out again.
        return friend.selected ? 1 : 0;
    }

    public class FriendHolder extends RecyclerView.c0 {

        final TextView name;
        final CircleImageView image;

        public FriendHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.friendNameTxt);
            image = itemView.findViewById(R.id.friendImage);
        }
    }
}
