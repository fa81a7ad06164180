/*
 * Connects InviteContactsActivity to its layout: the constructor finds each required view, stores
 * it in the activity's fields and hooks the select, send and skip buttons to the matching activity
 * methods, and unbind undoes all of it. The constructor must run before the activity touches those
 * fields, and unbind may run only once.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.canalsenior.R;

public class InviteContactsActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private InviteContactsActivity target;

  /**
   * Button views kept only so unbind can remove their click listeners.
   */
  private View viewBtnSelect;

  private View viewSendInvites;

  private View viewBtnSaltar;

  public InviteContactsActivity_ViewBinding(final InviteContactsActivity target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.contacts_recycler, "field 'recyclerView'", RecyclerView.class);
    // The description string goes into the exception thrown when the id is not found in the
    // layout.
    view = Utils.findRequiredView(source, R.id.btnSelect, "field 'btnSelect' and method 'selectAll'");
    target.btnSelect = Utils.castView(view, R.id.btnSelect, "field 'btnSelect'", AppCompatButton.class);
    viewBtnSelect = view;
    // The debouncing listener ignores a second click that arrives before the first has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectAll();
      }
    });
    view = Utils.findRequiredView(source, R.id.sendInvites, "field 'sendInvites' and method 'startSendingInvites'");
    target.sendInvites = Utils.castView(view, R.id.sendInvites, "field 'sendInvites'", AppCompatImageButton.class);
    viewSendInvites = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startSendingInvites();
      }
    });
    target.noUsersFound = Utils.findRequiredViewAsType(source, R.id.no_users_found, "field 'noUsersFound'", TextView.class);
    // The skip button has no field; only its click is bound.
    view = Utils.findRequiredView(source, R.id.btnSaltar, "method 'skipAddingFriends'");
    viewBtnSaltar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.skipAddingFriends();
      }
    });
  }

  @Override
  public void unbind() {
    InviteContactsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.btnSelect = null;
    target.sendInvites = null;
    target.noUsersFound = null;

    // Removing the listeners stops the views from calling back into the activity after unbinding.
    viewBtnSelect.setOnClickListener(null);
    viewBtnSelect = null;
    viewSendInvites.setOnClickListener(null);
    viewSendInvites = null;
    viewBtnSaltar.setOnClickListener(null);
    viewBtnSaltar = null;
  }
}
