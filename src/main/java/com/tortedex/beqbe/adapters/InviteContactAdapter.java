/*
 * Lists contacts that can be invited by email, switching the row layout on each contact's selected
 * flag.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.model.EmailsResponse.CanInvite;

import java.util.List;

public class InviteContactAdapter extends RecyclerView.Adapter<InviteContactAdapter.InviteContactHolder> {

    /**
     * Kept by reference, so changes to the caller's list appear after a notify.
     */
    private final List<CanInvite> invites;

    public InviteContactAdapter(List<CanInvite> invites) {
        this.invites = invites;
    }

    @Override
    public void onBindViewHolder(InviteContactHolder holder, int position) {
        CanInvite canInvite = invites.get(position);
        holder.email.setText(canInvite.email);
    }

    @Override
    public InviteContactHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        // 1 picks the selected layout; 0 and any unexpected value fall back to the plain one.
        switch (i) {
            case 1: /* selected */
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.invite_contacts_selected_item, viewGroup, false);
                break;

            case 0: /* not selected */
            default:
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.invite_contacts_item, viewGroup, false);
                break;
        }

        return new InviteContactHolder(view);
    }

    @Override
    public int getItemCount() {
        return invites.size();
    }

    @Override
    public int getItemViewType(int position) {
        CanInvite canInvite = invites.get(position);
        // Selection drives the view type, so a changed flag shows the other layout only after the
        // row is notified as changed.
        return canInvite.selected ? 1 : 0;
    }

    public class InviteContactHolder extends RecyclerView.ViewHolder {

        final TextView email;

        public InviteContactHolder(View itemView) {
            super(itemView);
            // Both layouts must contain contactEmail, as one holder class serves them.
            email = itemView.findViewById(R.id.contactEmail);
        }
    }
}
