/*
 * Controls a custom toolbar with a left icon, a center icon, a title and a right avatar icon, and
 * reports icon taps to one IconClickListener by view id. The title and the center icon share one
 * slot: setTitle shows the title and hides the icon, and showCenterIcon does the reverse. The
 * right icon is wired at construction, while the left and center icons get click handlers only
 * once they are shown.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.utils.NoOpCallbacks;

public class ToolbarHelper {
    private TextView titleView;
    private ImageView leftIcon, centerIcon, rightIcon;
    private RequestOptions requestOptions;
    private Toolbar toolbar;
    /**
     * Kept non-null by setIconClickListener, which swaps null for a NoOpCallbacks instance. The
     * click lambdas read it at tap time, so changing it later affects icons that are already
     * wired.
     */
    private IconClickListener listener = new NoOpCallbacks();
    private Context context;

    public ToolbarHelper(Context context, View rootView) {
        init(context, rootView);
    }

    private Drawable getIconDrawable(@DrawableRes int resId) {
        // Resolves the drawable through ContextCompat, using the context stored in init.
        return ContextCompat.getDrawable(context, resId);
    }

    private void init(Context context, View rootView) {
        this.context = context;
        toolbar = rootView.findViewById(R.id.toolbar);
        leftIcon = toolbar.findViewById(R.id.left_icon);
        centerIcon = toolbar.findViewById(R.id.center_icon);
        titleView = toolbar.findViewById(R.id.action_bar_title);
        rightIcon = toolbar.findViewById(R.id.right_icon);
        rightIcon.setOnClickListener(view -> listener.onIconClicked(R.id.right_icon));
        // Avatars are cached on disk as transformed resources, and the default picture shows while
        // loading and when loading fails.
        requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    public void setIconClickListener(IconClickListener listener) {
        if (listener == null) {
            this.listener = new NoOpCallbacks();
        } else {
            this.listener = listener;
        }
    }

    public void resetBackground() {
        toolbar.setBackgroundColor(Color.WHITE);
    }

    public void showCenterIcon(int iconDrawable) {
        centerIcon.setImageDrawable(getIconDrawable(iconDrawable));
        centerIcon.setOnClickListener(view -> listener.onIconClicked(R.id.center_icon));
        titleView.setVisibility(View.GONE);
        centerIcon.setVisibility(View.VISIBLE);
    }

    public void showLeftIcon(int iconDrawable) {
        leftIcon.setVisibility(View.VISIBLE);
        leftIcon.setImageDrawable(getIconDrawable(iconDrawable));
        leftIcon.setOnClickListener(view -> listener.onIconClicked(R.id.left_icon));
    }

    public void setTitleRes(@StringRes int titleRes) {
        // Resolves the string and goes through setTitle, so the center icon is hidden as well.
        setTitle(context.getString(titleRes));
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        centerIcon.setVisibility(View.GONE);
    }

    /**
     * Shows the given profile thumbnail url as the avatar in the right icon.
     */
    public void setAvatar(String thumbnailUrl) {
        Glide.with(context).load(thumbnailUrl).apply(requestOptions).into(rightIcon);
    }

    public interface IconClickListener {
        /**
         * The id passed is the tapped view's id, such as R.id.left_icon, so one listener can tell
         * the icons apart.
         */
        void onIconClicked(@IdRes int resId);
    }
}
