/*
 * Shows the phone contacts that the server says can be invited, lets the user select some, and
 * sends invitations to the selected emails. On each resume it first secures READ_CONTACTS, then
 * registers invitesReceiver, shows the list cached in FriendsController and passes the phone's
 * contact emails to MyIntentService, whose reply broadcast reloads the list. Selection lives in
 * each entry's selected flag, with selectedCount and allSelected kept beside it. Sending removes
 * the selected entries, stores the rest back in FriendsController and waits under a progress
 * dialog for the SEND_INVITES reply.
 */
package com.tortedex.beqbe.views;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tortedex.beqbe.adapters.InviteContactAdapter;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.FriendsController;
import com.tortedex.beqbe.dialogs.NoticeDialogFragment;
import com.tortedex.beqbe.interfaces.ItemClickListener;
import com.tortedex.beqbe.interfaces.RecyclerTouchListener;
import com.tortedex.beqbe.model.EmailsResponse;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.ArrayList;
import java.util.List;

public class InviteContactsActivity extends ProgressDialogActivity implements NoticeDialogFragment.NoticeListener {

    @BindView(R.id.contacts_recycler) RecyclerView recyclerView;
    @BindView(R.id.btnSelect) AppCompatButton btnSelect;
    @BindView(R.id.sendInvites) AppCompatImageButton sendInvites;
    @BindView(R.id.no_users_found) TextView noUsersFound;

    /**
     * Toggled by select-all and recomputed by the row tap handler, which sets it true only when
     * every entry is selected.
     */
    private boolean allSelected = false;
    /**
     * Number of entries whose selected flag is set; e.g. tapping two of five entries gives 2, and
     * select-all sets it to 5 or back to 0.
     */
    private int selectedCount = 0;
    /**
     * The list shown by invitesAdapter; loadInvites replaces it and startSendingInvites edits it
     * in place, so the adapter must be notified after each edit.
     */
    private List<EmailsResponse.CanInvite> invites;
    private InviteContactAdapter invitesAdapter;
    /**
     * Built in onCreate, registered in onResume only once the permission is granted, and
     * unregistered in onPause.
     */
    private BroadcastReceiver invitesReceiver;

    /**
     * Returns true only when READ_CONTACTS is already granted; otherwise it starts either the
     * rationale dialog or the system request and returns false, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean hasContactsPermission() {

        // Check if the contacts permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // Contacts permission has not been granted yet: explain why it is needed or request it directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_CONTACTS)) {
            showPermissionRationale();
        } else {
            // Request code 77 is the value onRequestPermissionsResult matches on, so the request
            // in showPermissionRationale uses it too.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                    77);
        }
        return false;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showDialog(String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        builder.create().show();
    }

    private void showPermissionRationale() {
        // Explain why the contacts permission is needed; cancelling closes the screen.

        showDialog(getString(R.string.explicacion_permiso_camara), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_NEGATIVE:
                        finish();
                        break;

                    case AlertDialog.BUTTON_POSITIVE:
                        // The positive button only re-requests the permission on API 23 and above;
                        // below that it just closes the dialog.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                    77);

                        }
                        break;
                }
            }
        });
    }

    /**
     * A grant loads the cached invites at once; a denial shows the rationale again only if the
     * system still allows one, so otherwise the screen is left as it is. An empty grantResults
     * array is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 77) {
            // The request was for CONTACTS permission.
            if (grantResults.length > 0) {
                boolean result = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (result) {
                    loadInvites();
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        boolean shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
                        if (shouldShowRationale) {
                            showPermissionRationale();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without the permission no receiver is registered and no contacts are read; the
        // permission dialogs pick the work up later.
        if(!hasContactsPermission())
            return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tortedex.beqbe.services.action.SEND_INVITES");
        filter.addAction("com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS_FROM_PHONE");
        // Registered before the requests below so the service's reply broadcast is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(invitesReceiver, filter);

        loadInvites();
        checkPhoneContacts();
    }

    /**
     * Reads the emails of the phone's contacts and asks the server which of them can be invited;
     * its reply reloads the list.
     */
    private void checkPhoneContacts() {
        ArrayList<String> emails = new ArrayList<>();
        // Reads only the address column of every email row, so a contact with two emails adds two
        // entries; a null cursor still sends an empty list.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                emails.add(cursor.getString(0));
            }
            cursor.close();
        }
        MyIntentService.startGetBeqbeContactsFromPhone(this, emails);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(invitesReceiver);
    }

    /**
     * A null list from FriendsController counts as empty. A non-empty list gets a new adapter and
     * layout manager and shows the send button; an empty one hides the button and shows the
     * no-users text. The select button label is formatted with the total count.
     */
    private void loadInvites() {

        // Cargamos las invitaciones

        invites = FriendsController.getInstance(this).getInvites();

        if (invites == null) {
            invites = new ArrayList<>();
        }

        btnSelect.setText(String.format(getString(R.string.seleccionar_todos), invites.size()));

        if(invites.size() > 0) {
            sendInvites.setVisibility(View.VISIBLE);
            noUsersFound.setVisibility(View.INVISIBLE);
            invitesAdapter = new InviteContactAdapter(invites);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(invitesAdapter);
        }
        else {
            sendInvites.setVisibility(View.INVISIBLE);
            noUsersFound.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Splits invites into checked emails and unchecked entries, then rebuilds the list from the
     * unchecked ones in place; e.g. five entries with two selected leave three, and the adapter is
     * told five rows were removed and three inserted. The send button is only visible when the
     * list was non-empty, which is also when invitesAdapter was created.
     */
    @OnClick(R.id.sendInvites) void startSendingInvites() {
        ArrayList<String> checked = new ArrayList<>();
        List<EmailsResponse.CanInvite> unchecked = new ArrayList<>();
        int size = invites.size();
        for(EmailsResponse.CanInvite invite:invites) {
            if(invite.selected)
                checked.add(invite.email);
            else
                unchecked.add(invite);
        }
        invites.clear();
        if(!unchecked.isEmpty())
            invites.addAll(unchecked);
        invitesAdapter.notifyItemRangeRemoved(0, size);
        if(!unchecked.isEmpty())
            invitesAdapter.notifyItemRangeInserted(0, unchecked.size());
        // Only unselected entries are left.
        selectedCount = 0;
        allSelected = false;

        // Storing only the unselected entries means a later loadInvites shows just those.
        FriendsController.getInstance(this).setInvites(unchecked);

        // With nothing selected the screen closes at once; otherwise the progress dialog stays
        // until the SEND_INVITES broadcast hides it.
        if (checked.size() > 0) {
            showProgressDialog("");
            MyIntentService.startSendInvites(this, checked);
        }
        else
            finish();
    }

    /**
     * Flips allSelected and writes it into every entry, setting selectedCount to match; e.g. with
     * 3 entries the first press selects all and sets 3, the next clears all and sets 0. Returns
     * early on an empty list, where invitesAdapter may not exist.
     */
    @OnClick(R.id.btnSelect) void selectAll() {

        if(invites == null || invites.isEmpty())
            return;

        allSelected = !allSelected;
        List<EmailsResponse.CanInvite> invitesCopy = new ArrayList<>(invites);
        for(EmailsResponse.CanInvite invite:invitesCopy) {
            int index = invites.indexOf(invite);
            invites.get(index).selected = allSelected;
        }
        if(allSelected)
            selectedCount = invites.size();
        else
            selectedCount = 0;
        invitesAdapter.notifyItemRangeChanged(0, invites.size());
    }

    @OnClick(R.id.btnSaltar)
    void skipAddingFriends() {
        finish();
    }

    @Override
    public void onConfirm() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contacts);
        ButterKnife.bind(this);
        // Tapping a row toggles that entry and keeps selectedCount in step; allSelected turns true
        // only when the count reaches the list size, e.g. on the third selected row of a
        // three-entry list.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                EmailsResponse.CanInvite invite = invites.get(position);
                invite.selected = !invite.selected;
                if(invite.selected) {
                    selectedCount++;
                }
                else {
                    selectedCount--;
                }
                allSelected = selectedCount == invites.size();
                invitesAdapter.notifyItemChanged(position);
            }
        }));

        // A contacts reply without the error flag reloads the list, while an errored one leaves
        // the cached list shown. A send reply always hides the progress dialog, then shows a toast
        // on error or a notice dialog on success.
        invitesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if("com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS_FROM_PHONE".equals(intent.getAction())) {
                    if(!intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        loadInvites();
                    }
                } else if("com.tortedex.beqbe.services.action.SEND_INVITES".equals(intent.getAction())) {
                    hideProgressDialog();
                    if(intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_sending_invites, Toast.LENGTH_SHORT).show();
                    } else {
                        DialogFragment noticeDialog = NoticeDialogFragment.newInstanceWithNegButton(R.string.invites_sended_title, R.string.invites_sended_message, false);
                        // Not cancelable, so back or an outside tap cannot dismiss it and the user
                        // must use its buttons.
                        noticeDialog.setCancelable(false);
                        noticeDialog.show(getSupportFragmentManager(), "CONFIRM_DIALOG");
                    }
                }
            }
        };
    }
}
