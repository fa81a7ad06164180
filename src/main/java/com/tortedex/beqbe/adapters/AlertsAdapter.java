/*
 * Shows a list of alerts, with a different layout for unread and read ones. A sender avatar is
 * loaded through Glide. Each row's button, data area and avatar share one listener type,
 * AlertClickListener. On click it marks the alert read in three places: the row, a background
 * service and AlertManager. It then reports either the sender id or the attached qube id to the
 * caller's OnAlertActionListener.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.AlertManager;
import com.tortedex.beqbe.customviews.CircleImageView;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.model.Alerts;
import com.tortedex.beqbe.services.MyIntentService;

public class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.AlertViewHolder> {

    /**
     * Held by reference, not copied, so the caller must notify this adapter after changing the
     * list.
     */
    private final Alerts alerts;
    private final OnAlertActionListener listener;
    /**
     * Built once and reused by every bind: cache the decoded resource and show default_picture
     * while loading or on failure.
     */
    private final com.bumptech.glide.request.RequestOptions requestOptions;

    public AlertsAdapter(Alerts alerts, final OnAlertActionListener listener) {
        this.alerts = alerts;
        this.listener = listener;
        requestOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }


    @Override
    public void onBindViewHolder(final AlertViewHolder holder, int position) {

        final Alert alert = alerts.get(position);

        AlertsAdapter.AlertClickListener clickListener = null;
        AlertsAdapter.AlertClickListener imageClickListener = null;
        // Rows with neither a qube nor a sender get a null listener. This also removes any
        // listener left on a recycled holder by a previous alert.
        if (alert.attached_qube != null || alert.conversator != null)
            clickListener = new AlertsAdapter.AlertClickListener(alert, position);
        holder.button.setOnClickListener(clickListener);
        holder.dataLayout.setOnClickListener(clickListener);

        holder.contentText.setText(Html.fromHtml(alert.text));
        holder.nameText.setText(alert.conversator != null ? alert.conversator.name : "");

        holder.dateText.setText(alert.dateParsed);

        // The image is clickable only when there is a sender with a thumbnail. In that case the
        // row's listener is reused, or a new one is made if the row had none.
        if (alert.conversator != null && !TextUtils.isEmpty(alert.conversator.thumbnail)) {
            imageClickListener = clickListener == null
                    ? new AlertsAdapter.AlertClickListener(alert, position)
                    : clickListener;
            com.bumptech.glide.Glide.with(holder.image.getContext())
                    .load(alert.conversator.thumbnail)
                    .apply(requestOptions)
                    .into(holder.image);
            holder.image.setOnClickListener(new AlertsAdapter.AlertClickListener(alert, position));
        } else {
            // Clearing cancels any Glide load still running for a recycled holder, so an earlier
            // alert's avatar cannot arrive late and overwrite the default picture.
            com.bumptech.glide.Glide.with(holder.itemView.getContext()).clear(holder.image);
            holder.image.setImageResource(R.drawable.default_picture);
        }
        // only alerts with an avatar keep the image clickable
        holder.image.setOnClickListener(imageClickListener);

    }

    @Override
    public AlertViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView;
        switch (viewType) {
            case 1: // readed alert
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_item_readed, parent, false);
                break;

            // unreaded alert
            case 0:
            default:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_item, parent, false);

                break;
        }

        return new AlertsAdapter.AlertViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return alerts.size();
    }

    @Override
    public int getItemViewType(int position) {
        final Alert alert = alerts.get(position);

        // Unread alerts map to type 0 and read ones to type 1, so marking an alert read changes
        // its layout on the next rebind.
        return alert.unread ? 0 : 1;
    }

    public class AlertViewHolder extends RecyclerView.ViewHolder {

        final TextView nameText;
        final TextView dateText;
        final TextView contentText;
        final CircleImageView image;
        final LinearLayout dataLayout;
        final AppCompatImageButton button;

        public AlertViewHolder(final View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.alertNameTxt);
            contentText = (TextView) view.findViewById(R.id.alertContentTxt);
            dateText = (TextView) view.findViewById(R.id.alertDateTimeTxt);
            image = (CircleImageView) view.findViewById(R.id.alertImage);
            dataLayout = (LinearLayout) view.findViewById(R.id.alertData);
            button = (AppCompatImageButton) view.findViewById(R.id.alertBtn);
        }
    }

    class AlertClickListener implements View.OnClickListener {

        private final Alert alert;
        private final int position;

        AlertClickListener(Alert alert, int position) {
            this.alert = alert;
            this.position = position;
        }


        /**
         * Only an alert still unread triggers the row refresh, the flag flip and the service call.
         * A second click skips them. AlertManager is told on every click.
         */
        private void markAsRead(Alert alert, Context context) {

            if (alert.unread) {
                notifyItemChanged(this.position, alert);
                alert.unread = false;
                MyIntentService.startMarkMessageAsRead(context, alert.id);
            }

            AlertManager.getInstance(context).markAlertAsRead(alert);
        }

        @Override
        public void onClick(View v) {

            // One listener class serves the button, the data area and the image, so the clicked
            // view's id decides which branch runs.
            switch (v.getId()) {
                case R.id.alertBtn:
                case R.id.alertData:
                    markAsRead(alert, v.getContext());
                    if (listener != null) {
                        // For example, an alert with no qube and a sender reports the sender id.
                        // An alert with a qube reports the qube id even if it also has a sender.
                        if (alert.isCubeNull() && alert.conversator != null) {
                            listener.onAlertClicked(alert.conversator.id);
                        } else if (!alert.isCubeNull()) {
                            listener.onAlertQubeClicked(alert.attached_qube.id);
                        }
                    }
                    break;

                // The image only gets a listener when conversator is non-null, so conversator.id
                // can be read here.
                case R.id.alertImage:
                    markAsRead(alert, v.getContext());
                    if (listener != null) {
                        listener.onAlertClicked(alert.conversator.id);
                    }
                    break;
            }
        }
    }

    /**
     * Receives the sender id or the qube id from a clicked alert; a null listener makes clicks
     * only mark the alert read.
     */
    public interface OnAlertActionListener {
        void onAlertClicked(int conversator_id);
        void onAlertQubeClicked(int cube_id);
    }
}
