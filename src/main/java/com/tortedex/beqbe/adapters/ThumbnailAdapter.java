/*
 * Shows filter preview bitmaps as a strip, one image per row, and handles no taps itself. A touch
 * listener on the strip turns a tapped child into a position and reads that ThumbnailItem through
 * getItem, so the list order is what ties each row to its filter.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.model.ThumbnailItem;

import java.util.List;

/**
 * Strip of filtered previews of the image being edited. Taps are handled by CubeTouchListener,
 * which reads the tapped item through getItem.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> {

    /**
     * The caller's list, held as given. If the caller changes it, the caller must also notify the
     * adapter before the strip shows the change.
     */
    private final List<ThumbnailItem> thumbnails;

    public ThumbnailAdapter(List<ThumbnailItem> thumbnails) {
        this.thumbnails = thumbnails;
    }

    /**
     * Takes the adapter position, the same index each row was bound with.
     */
    public ThumbnailItem getItem(int position) {
        return thumbnails.get(position);
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail_item, parent, false);
        return new ThumbnailHolder(view);
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        holder.thumbnail.setImageBitmap(thumbnails.get(position).image);
    }

    @Override
    public int getItemCount() {
        return thumbnails.size();
    }

    class ThumbnailHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;

        ThumbnailHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }
    }
}
