/*
 * Lists CubeViewIng items as swipeable rows whose layout and holder are chosen from each item's
 * type field. The adapter works directly on the CubeViewIngs collection it is given. Drag moves
 * reorder it through onItemMove, and each row's delete area removes from it, so the caller sees
 * both changes. Image and video rows load a thumbnail or file path through Glide into an image
 * sized to cubeSize, while audio and text rows only show their layout. Taps on an item's image go
 * to the CubeIngClickListener with the item and its current position.
 */
package com.tortedex.beqbe.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.customviews.SquareImageView2;
import com.tortedex.beqbe.customviews.SwipeRevealLayout;
import com.tortedex.beqbe.customviews.TransitionNameSetter;
import com.tortedex.beqbe.interfaces.ItemTouchAdapter;
import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.model.CubeViewIngs;

import java.io.File;
import java.util.Collections;

public class CubeIngAdapter extends RecyclerView.Adapter<CubeIngAdapter.BaseCubeIngHolder> implements ItemTouchAdapter {

    private final CubeIngClickListener clickListener;
    private final CubeViewIngs cubeIngs;
    private final int cubeSize;

    /**
     * Caches the decoded resource on disk and shows the default picture while loading and when
     * loading fails; shared by the image and video holders.
     */
    private final com.bumptech.glide.request.RequestOptions requestOptions;

    private final TransitionNameSetter viewKeys = new TransitionNameSetter();

    /**
     * The collection is kept by reference, so moves and deletions here change the caller's
     * CubeViewIngs.
     */
    public CubeIngAdapter(CubeViewIngs cubeIngs, int cubeSize, CubeIngClickListener clickListener) {
        this.clickListener = clickListener;
        this.cubeIngs = cubeIngs;
        // Applied to every holder's image width and height when the holder is created.
        this.cubeSize = cubeSize;
        requestOptions = new com.bumptech.glide.request.RequestOptions()
               .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
               .placeholder(R.drawable.default_picture)
               .error(R.drawable.default_picture);
    }

    @Override
    public void onBindViewHolder(BaseCubeIngHolder baseCubeIngHolder, int i) {
        CubeViewIng cubeIng = cubeIngs.get(i);

        // Gives each row's swipe layout a transition name made from the item's hash code. It is
        // set again on every bind because a recycled holder may have shown another item.
        viewKeys.setTransitionName(
                baseCubeIngHolder.swipeLayout,
                String.valueOf(cubeIng.hashCode()));

        // Dispatches to the holder subclass chosen in onCreateViewHolder; the base and plain
        // holders do nothing here.
        baseCubeIngHolder.bind(cubeIng);
    }

    @Override
    public BaseCubeIngHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        BaseCubeIngHolder baseCubeIngHolder;
        // The view type is the item's own type field (see getItemViewType). Types 3 and 4 differ only in layout,
        // since PlainCubeIngHolder binds nothing. Unknown types fall back to the image layout.
        switch (i) {
            case 1: /* image */
                View imageRow = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.swipe_reveal_layout, viewGroup, false);
                baseCubeIngHolder = new ImageCubeIngHolder(imageRow);
                break;

            case 2: /* video */
                View videoRow = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.swipe_reveal_layout_video, viewGroup, false);
                baseCubeIngHolder = new VideoCubeIngHolder(videoRow);
                break;

            case 3: /* audio */
                View audioRow = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.swipe_reveal_layout_audio, viewGroup, false);
                baseCubeIngHolder = new PlainCubeIngHolder(audioRow);
                break;

            case 4: /* text */
                View textRow = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.swipe_reveal_layout_text, viewGroup, false);
                baseCubeIngHolder = new PlainCubeIngHolder(textRow);
                break;

            default: /* unknown */
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.swipe_reveal_layout, viewGroup, false);
                baseCubeIngHolder = new ImageCubeIngHolder(view);
                break;
        }

        return baseCubeIngHolder;
    }

    @Override
    public boolean onItemMove(int from, int to) {
        // Moves by adjacent swaps so the items in between keep their order. Moving from 1 to 3 in
        // [A, B, C, D] swaps 1 and 2, giving [A, C, B, D], then 2 and 3, giving [A, C, D, B].
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(cubeIngs, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(cubeIngs, i, i - 1);
            }
        }
        // Reports the net move once, matching the end state of the swaps.
        notifyItemMoved(from, to);
        return true;
    }

    @Override
    public int getItemCount() {
        return cubeIngs.size();
    }

    @Override
    public int getItemViewType(int position) {
        CubeViewIng cubeIng = cubeIngs.get(position);
        return cubeIng.type;
    }

    /**
     * Finds the swipe_layout that every row layout provides. bind is a no-op here and is
     * overridden by the holders that load images.
     */
    class BaseCubeIngHolder extends RecyclerView.ViewHolder {

        final SwipeRevealLayout swipeLayout;

        BaseCubeIngHolder(View itemView) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipe_layout);
        }

        public void bind(CubeViewIng cubeIng) {
        }

    }

    class ImageCubeIngHolder extends BaseCubeIngHolder {

        private final SquareImageView2 image;
        private final FrameLayout deleteLayout;

        @Override
        public void bind(CubeViewIng cubeIng) {
            // Prefers the remote thumbnail, then the local file path. With neither, it clears any
            // Glide request still tied to the view, so an earlier load cannot finish into this
            // recycled row.
            if (!TextUtils.isEmpty(cubeIng.thumbnail)) {
                Glide.with(itemView.getContext())
                        .load(cubeIng.thumbnail)
                        .apply(requestOptions).into(image);
            } else if (!TextUtils.isEmpty(cubeIng.filePath)) {
                Glide.with(itemView.getContext())
                        .load(cubeIng.filePath)
                        .apply(requestOptions).into(image);
            } else {
                Glide.with(itemView.getContext()).clear(image);
                // The default picture is set only for types up to 2, so an unknown higher type
                // that fell back to this holder is left empty.
                if(cubeIng.type <= 2) {
                    image.setImageResource(R.drawable.default_picture);
                }
            }
        }

        private ImageCubeIngHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.cubeIngImg);
            // The cast requires the image to sit directly in a FrameLayout in swipe_reveal_layout.
            // The size is fixed once per holder because cubeSize never changes.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
            params.width = cubeSize;
            params.height = cubeSize;

            deleteLayout = itemView.findViewById(R.id.delete_layout);
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than stored at bind, because moves
                    // and deletions shift positions after binding. A row already being removed has
                    // none, so a second tap does nothing.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    cubeIngs.remove(pos);
                    notifyItemRemoved(pos);
                }
            });

            // Only a tap on the image reaches the click listener; the delete area is a separate
            // target.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    clickListener.onCubeClick(cubeIngs.get(position), position);
                }
            });
        }
    }

    class VideoCubeIngHolder extends BaseCubeIngHolder {

        private final SquareImageView2 image;
        private final FrameLayout deleteLayout;

        @Override
        public void bind(CubeViewIng cubeIng) {
            if (!TextUtils.isEmpty(cubeIng.thumbnail)) {
                Glide.with(itemView.getContext())
                        .load(cubeIng.thumbnail)
                        .apply(requestOptions).into(image);
            } else if (!TextUtils.isEmpty(cubeIng.filePath)) {
                // Going through File normalizes the path, for example by collapsing repeated
                // separators, before Glide loads it.
                File file = new File(cubeIng.filePath);
                Glide.with(itemView.getContext())
                        .load(file.getPath())
                        .apply(requestOptions).into(image);
            } else {
                Glide.with(itemView.getContext()).clear(image);
                if(cubeIng.type <= 2) {
                    image.setImageResource(R.drawable.default_picture);
                }
            }
        }

        private VideoCubeIngHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.cubeIngImg);
            // Unlike the image row, the video layout places the image in a RelativeLayout, so its
            // params are cast to that type.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
            params.width = cubeSize;
            params.height = cubeSize;

            deleteLayout = itemView.findViewById(R.id.delete_layout);
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    cubeIngs.remove(pos);
                    notifyItemRemoved(pos);
                }
            });

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    clickListener.onCubeClick(cubeIngs.get(position), position);
                }
            });
        }
    }

    /**
     * Used for audio and text rows. It sizes the image and wires delete and tap like the other
     * holders but binds no item data, so the image shows whatever the layout defines.
     */
    class PlainCubeIngHolder extends BaseCubeIngHolder {

        private final SquareImageView image;
        private final FrameLayout deleteLayout;

        private PlainCubeIngHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.cubeIngImg);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) image.getLayoutParams();
            layoutParams.width = cubeSize;
            layoutParams.height = cubeSize;

            deleteLayout = itemView.findViewById(R.id.delete_layout);
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    cubeIngs.remove(pos);
                    notifyItemRemoved(pos);
                }
            });

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    clickListener.onCubeClick(cubeIngs.get(position), position);
                }
            });
        }

        @Override
        public void bind(CubeViewIng cubeIng) {
        }

    }

    /**
     * Receives the tapped item and its adapter position at the time of the tap.
     */
    public interface CubeIngClickListener {

        void onCubeClick(CubeViewIng cubeIng, int position);
    }
}
