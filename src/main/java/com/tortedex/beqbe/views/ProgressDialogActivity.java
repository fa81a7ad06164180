/*
 * Gives subclasses one lazily built, non-cancelable spinner dialog that every show call reuses.
 */
package com.tortedex.beqbe.views;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that block on a server call: one reusable spinner dialog that the user
 * cannot cancel. Hiding when nothing is shown does nothing.
 */
public class ProgressDialogActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;

    protected void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        }
        // The message is updated on every call, even while the dialog is already on screen, and
        // show runs only when the dialog is hidden, so repeated calls never stack dialogs.
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
