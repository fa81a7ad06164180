/*
 * Shows a list of conversations, with a different layout for unread and read ones. Each row shows
 * the other person's name and avatar, a preview text and a formatted date. When a conversation has
 * no text of its own, the preview is taken from its last message. Avatars load through Glide with
 * shared placeholder and error options.
 */
package com.tortedex.beqbe.adapters;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.customviews.CircleImageView;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConversationsAdapter extends RecyclerView.Adapter<ConversationsAdapter.ConversationViewHolder> {

    private final Conversations conversations;
    private final com.bumptech.glide.request.RequestOptions requestOptions;

    public ConversationsAdapter(Conversations conversations) {
        this.conversations = conversations;
        requestOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }


    @Override
    public void onBindViewHolder(final ConversationViewHolder holder, int position) {
        final Conversation conversation = conversations.get(position);

        Date date = conversation.date;
        String text = conversation.text;
        // Own text wins. Otherwise the last message, at index size-1, is converted from HTML to
        // plain text. With no text and no messages the preview is "".
        if (text == null && conversation.messages != null && !conversation.messages.isEmpty()) {
            Message lastMessage = (Message) conversation.messages.get(conversation.messages.size()-1);
            text = Html.fromHtml(lastMessage.text).toString();
        } else if (text == null) text = "";

        String dateText = "";
        if (date != null) {
            // Day, short month name, year and 24-hour time, in the device locale. A null date
            // leaves the field empty.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
            dateText = dateFormat.format(date);
        }

        holder.contentText.setText(text);
        holder.dateText.setText(dateText);

        // The name is set to "" when missing so a recycled holder does not keep the previous
        // conversation's name.
        if (conversation.conversator != null && !TextUtils.isEmpty(conversation.conversator.name)) {
            holder.nameText.setText(conversation.conversator.name);
        } else {
            holder.nameText.setText("");
        }

        if (conversation.conversator != null && !TextUtils.isEmpty(conversation.conversator.thumbnail)) {
            com.bumptech.glide.Glide.with(holder.image.getContext())
                    .load(conversation.conversator.thumbnail)
                    .apply(requestOptions)
                    .into(holder.image);
        } else {
            // Cancels a pending avatar load on a recycled holder, then shows the default picture.
            com.bumptech.glide.Glide.with(holder.image.getContext()).clear(holder.image);
            holder.image.setImageResource(R.drawable.default_picture);
        }
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView;
        // Type 1 inflates the read layout; 0 and any other value inflate the unread layout.
        switch(viewType) {
            case 1: // readed conv
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.conv_item_readed, parent, false);
                break;

            // unreaded conv
            case 0:
            default:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.conv_item, parent, false);
                break;
        }

        return new ConversationViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    @Override
    public int getItemViewType(int position) {
        final Conversation conversation = conversations.get(position);

        // Unread conversations map to type 0 and read ones to type 1.
        return conversation.unread ? 0 : 1;
    }

    public class ConversationViewHolder extends RecyclerView.ViewHolder {

        final TextView nameText;
        final TextView dateText;
        final TextView contentText;
        final CircleImageView image;

        public ConversationViewHolder(final View view) {
            super(view);
            // The conversation layouts reuse the alert view ids, so both layouts must define
            // alertNameTxt, alertContentTxt, alertDateTimeTxt and alertImage.
            nameText = (TextView) view.findViewById(R.id.alertNameTxt);
            contentText = (TextView) view.findViewById(R.id.alertContentTxt);
            dateText = (TextView) view.findViewById(R.id.alertDateTimeTxt);
            image = (CircleImageView) view.findViewById(R.id.alertImage);
        }
    }
}
