/*
 * Binds one CubeGrid onto an existing card view: its title, its subtitle and a thumbnail loaded by
 * Glide. Taps on the card or on its joystick button are reported to a GridPanel.GridListener. The
 * listener is read when a tap happens, so setting it before or after bindCube both take effect.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.utils.NoOpCallbacks;

public class CubeViewHolder {
    private View rootView;
    private ImageView thumbnailImage;
    private TextView titleText;
    private TextView subtitleText;
    private Button joystickButton;
    private RequestOptions requestOptions;
    /**
     * Begins as a NoOpCallbacks instance, so taps before any listener is set reach a real object.
     */
    private GridPanel.GridListener listener = new NoOpCallbacks();

    public CubeViewHolder(View container) {
        bindViews(container);
    }

    private void bindViews(View container) {
        rootView = container;
        thumbnailImage = container.findViewById(R.id.main_cube_image);
        titleText = container.findViewById(R.id.main_cube_title);
        subtitleText = container.findViewById(R.id.main_cube_subtitle);
        joystickButton = container.findViewById(R.id.closed_joystick);
        // Thumbnails are not cached on disk, and the default picture shows when the thumbnail
        // model is null (fallback) or when the load fails (error).
        requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .fallback(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    public void setOnCubeClickListener(GridPanel.GridListener listener) {
        this.listener = listener;
    }

    public void bindCube(final CubeGrid cube) {
        // A null cube or an id of -1 leaves the view as it was, including its visibility and its
        // old click targets.
        if (cube == null || cube.id == -1) {
            return;
        }
        titleText.setText(cube.name);
        subtitleText.setText(cube.name);
        Glide.with(thumbnailImage.getContext()).load(cube.thumbnail).apply(requestOptions).into(thumbnailImage);
        rootView.setOnClickListener(view -> listener.onGridSelected(cube));
        joystickButton.setOnClickListener(view -> listener.onGridSelected(cube));
        rootView.setVisibility(View.VISIBLE);
    }
}
