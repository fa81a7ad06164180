/*
 * Shows a grid of boxes, each a name over a square image. Rows are inflated from one layout. The
 * thumbnail is loaded through Glide with shared options; when a box has no thumbnail, the default
 * picture is shown.
 */
package com.tortedex.beqbe.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.model.BoxNew;
import com.tortedex.beqbe.model.BoxesNew;

public class BoxesAdapter extends RecyclerView.Adapter<BoxesAdapter.BoxViewHolder> {

    private final BoxesNew boxes;
    private final com.bumptech.glide.request.RequestOptions requestOptions;

    public BoxesAdapter(BoxesNew boxes) {
        this.boxes = boxes;
        // Shared by every bind: cache the decoded resource, and show default_picture while loading
        // or when the load fails.
        requestOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }


    @Override
    public void onBindViewHolder(BoxViewHolder holder, int position) {
        BoxNew box = boxes.get(position);

        holder.titleText.setText(box.name);
        // TextUtils.isEmpty treats null and "" alike, so both fall to the default picture.
        if (!TextUtils.isEmpty(box.thumbnail)) {
            com.bumptech.glide.Glide.with(holder.itemView.getContext())
                    .load(box.thumbnail)
                    .apply(requestOptions)
                    .into(holder.imageView);
        } else {
            // Clearing cancels a pending load left on a recycled holder before the default picture
            // is set, so a late image cannot replace it.
            com.bumptech.glide.Glide.with(holder.itemView.getContext()).clear(holder.imageView);
            holder.imageView.setImageResource(R.drawable.default_picture);
        }
    }

    @Override
    public BoxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.boxes_grid_item, parent, false);

        return new BoxesAdapter.BoxViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return boxes.size();
    }

    class BoxViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        private SquareImageView imageView;

        private BoxViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.box_title);
            imageView = (SquareImageView) view.findViewById(R.id.box_image);
        }
    }
}
