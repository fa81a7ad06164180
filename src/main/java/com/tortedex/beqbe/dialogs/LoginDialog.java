/*
 * Shows a login dialog with username and password fields, a hidden error line and a
 * forgot-password link, and reports to the hosting activity through LoginListener. onAttach casts
 * the host to the listener and onDetach clears it. onCreateDialog builds the views and registers
 * the text watcher and focus listeners. onStart runs after the dialog is shown and replaces the
 * positive button's click handling with submit, so the dialog does not close itself on that
 * button. The watcher keeps the button enabled only while both fields hold text.
 */
package com.tortedex.beqbe.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.canalsenior.R;

/**
 * This class uses the {@link DialogFragment} to show a Dialog to the
 * user that asks for its credentials (username and password).
 *
 * Containing activities must implement the {@link LoginListener}
 * interface to handle result.
 */
public class LoginDialog extends DialogFragment
                        implements View.OnFocusChangeListener {

    private EditText usernameInput;
    private EditText passwordInput;
    private TextView resultText;
    private LoginListener listener;

    /**
     * Uses the username field's window token; both fields share the dialog window, so this closes
     * the keyboard whichever field has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.usernameInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.listener = (LoginDialog.LoginListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement LoginListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.listener = null;
    }

    public interface LoginListener {
        void onLogin( String username, String password );
        void onForgotPassword();
    }

    /**
     * Runs after every edit to either field and re-evaluates the positive button, which onStart
     * enabled or disabled at first showing.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //unused
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //unused
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // A field of spaces counts as non-empty here because only length is checked; the
            // button enables, and submit then rejects that input through its trim test and shows
            // the error line.
            Button button = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);

            if(isInputEmpty()) {
                button.setEnabled(false);
            }else {
                button.setEnabled(true);
            }
        }
    };

    /**
     * True when either field has no characters, so text in the username field with an empty
     * password still disables the button.
     */
    private boolean isInputEmpty() {
        return usernameInput.getText().length() == 0 ||
               passwordInput.getText().length() == 0;
    }

    @Override
    public void onStart(){
        super.onStart();

        // getButton only returns a button once the dialog has been shown. It starts disabled
        // while a field is empty, as the fields begin; a restarted dialog keeps what they hold.
        Button button = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(!isInputEmpty());

        // Setting the listener on the Button directly replaces the AlertDialog handler that would
        // dismiss after a click, so blank input leaves the dialog open with its error line, and
        // closing after a valid login is left to the listener.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Show keyboard on top of button
        Window window = this.getDialog().getWindow();
        // Asks for the keyboard to be shown when the dialog window takes focus, so the user can
        // type straight away.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.fragment_login_dialog, null);

                this.resultText = (TextView) view.findViewById(R.id.result);
                // INVISIBLE, not GONE, keeps the error line's space in the layout, so showing it
                // later does not shift the fields.
                this.resultText.setVisibility(View.INVISIBLE);
                // The height is set in pixels, reserving a fixed area for the message whether or
                // not it is visible.
                this.resultText.setHeight(110);

                usernameInput = (EditText) view.findViewById(R.id.username);
                passwordInput = (EditText) view.findViewById(R.id.password);
                // Both fields share this dialog as focus listener, so moving into either one hides
                // an error line that submit showed.
                usernameInput.setOnFocusChangeListener(this);
                passwordInput.setOnFocusChangeListener(this);

                // Add Forgot Password button
                TextView forgotPassword = (TextView) view.findViewById(R.id.forgotPassTxt);
                // Forwards the tap to the host's onForgotPassword; this dialog takes no further
                // action itself.
                forgotPassword.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If user has forgotten password
                        LoginDialog.this.listener.onForgotPassword();
                    }
                });

                // Add input fields listener
                this.usernameInput.addTextChangedListener(textWatcher);
                this.passwordInput.addTextChangedListener(textWatcher);

                builder.setView(view);

                // Set the action buttons
                builder.setPositiveButton(R.string.signin, null);

                // A null listener still dismisses the dialog, so Cancel closes it without telling
                // the host.
                builder.setNegativeButton(R.string.cancel, null);

                // Back press and outside touches do not close the dialog; only the Cancel button
                // or the host can.
                builder.setCancelable(false);

                return builder.create();
            }

    /**
     * Hides the keyboard before validating, so the error line is visible when shown. Each field is
     * trimmed only for the test and passed to onLogin as typed; if either is blank after trimming,
     * the error line is shown until a field regains focus.
     */
    public void submit(){
        if( LoginDialog.this.listener != null ){
            hideKeyboard();
            String username = usernameInput.getText().toString();
            String password = passwordInput.getText().toString();
            if (!TextUtils.isEmpty(username.trim()) && !TextUtils.isEmpty(password.trim())) {
                LoginDialog.this.listener.onLogin(username, password);
            } else {
                this.resultText.setVisibility(View.VISIBLE);
                this.resultText.requestFocus();
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Reacts only when a field gains focus, so losing focus never hides the message.
        if( hasFocus && this.resultText.getVisibility() == View.VISIBLE ){
            this.resultText.setVisibility(View.INVISIBLE);
        }
    }
}
