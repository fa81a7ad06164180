/*
 * Shows an alert dialog with a single email field and OK/Cancel buttons, and hands a non-blank
 * entry to the hosting activity through ForgotPasswordListener. onAttach casts the host context to
 * the listener and onDetach clears it again. onCreateDialog inflates the layout and keeps the
 * input field that submit later reads, so submit relies on onCreateDialog having run first. The OK
 * button calls submit, and blank input only produces a toast.
 */
package com.tortedex.beqbe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.canalsenior.R;

/**
 * This class uses the {@link DialogFragment} to show a Dialog to the
 * user that asks for its email.
 *
 * Containing activities must implement the {@link ForgotPasswordListener}
 * interface to handle result.
 */
public class ForgotPasswordDialog extends DialogFragment {

    private EditText emailInput;
    private ForgotPasswordListener listener;

    public interface ForgotPasswordListener {
        void onEmailSubmitted(String email);
    }

    /**
     * Factory method for creation of a new instance.
     *
     * @return A new instance of fragment
     */
    public static ForgotPasswordDialog newInstance() {
        return new ForgotPasswordDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails at attach time, not at submit, when the host does not implement the listener;
            // the rethrown exception names the offending context.
            this.listener = (ForgotPasswordListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ForgotPasswordListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the reference keeps submit from calling into a detached activity, since submit
        // does nothing while the listener is null.
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater= this.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_forgot_dialog, null);

        // The email field carries the id username in this layout; emailInput is only assigned
        // here, so any call to submit before onCreateDialog has no field to read.
        emailInput = (EditText) view.findViewById(R.id.username);

        builder.setView(view);
        builder.setTitle("");

        // Set the action buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Buttons set on an AlertDialog.Builder dismiss the dialog after their click
                // handler returns, so the dialog closes even when submit rejected the input and
                // showed a toast.
                submit();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( dialog != null && ForgotPasswordDialog.this.getDialog().isShowing() ){
                    dialog.dismiss();
                }
            }
        });

        return builder.create();
    }


    /**
     * Trims only for the emptiness test and passes the untrimmed text on, so " x " reaches the
     * listener with its spaces, while "   " shows the valid_email toast instead.
     */
    public void submit() {
        if (this.listener != null) {
            String email = emailInput.getText().toString();
            if ( !TextUtils.isEmpty(email.trim()) ) {
                this.listener.onEmailSubmitted(email);
            } else {
                Toast.makeText(this.getContext(), R.string.valid_email,Toast.LENGTH_SHORT).show();
            }
        }
    }
}
