/*
 * Runs a registration form inside a dialog and checks its fields while the user types.
 * onCreateDialog inflates the fields and wires text watchers, focus listeners, the terms checkbox
 * and the spinner, and each of them updates the shared errors map and then calls
 * updateErrorDisplay. That method shows one message from the map and enables Register only when no
 * field is empty, no error is shown and the terms are checked. onStart attaches the Register click
 * handler once the dialog's buttons exist, and a click builds a User from the raw field values and
 * passes it to the host's RegisterListener.
 */
package com.tortedex.beqbe.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.model.User;
import com.tortedex.beqbe.utils.DisplayUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class RegisterDialogFragment extends DialogFragment implements View.OnFocusChangeListener {
    /**
     * Callbacks the host activity implements to receive the dialog's events
     */
    public interface RegisterListener {
        /**
         * Gets a User built from the current field text each time Register is tapped while
         * enabled.
         */
        void onRegister(User u);

        /**
         * Called when the terms text is tapped.
         */
        void onTermsClick();
    }

    /**
     * Set in onAttach and cleared in onDetach. Submitting and tapping the terms text do nothing while it is
     * null.
     */
    private RegisterListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            listener = (RegisterListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement RegisterListener");
        }
    }

    /**
     * Shows one error message at a time. isErrorShown also reads its visibility as the "an error
     * exists" flag, so the button can enable only while it is INVISIBLE.
     */
    private TextView resultText;

    private EditText usernameField;
    private EditText passwordField;
    private EditText emailField;
    private EditText repeatEmailField;
    private EditText repeatPasswordField;
    private EditText lastnameField;
    private EditText postalCodeField;
    /**
     * The selected item is cast to String in checkCommunityEmpty and submitRegistration, so the
     * spinner's items must be strings and one must be selected.
     */
    private Spinner communitySpinner;

    private CheckBox termsCheckBox;

    /**
     * Makes onStart disable the button only on its first call. Later calls keep whatever state
     * updateSubmitButton last set.
     */
    private boolean initialButtonDisabled = true;

    /**
     * Maps an error key such as "email_empty" to its message. Each check puts its key when its
     * rule fails and removes it when the rule passes, so there is at most one entry per rule. A
     * HashMap keeps no insertion order.
     */
    private Map<String, String> errors = new HashMap<>();

    /**
     * A field is touched once its focus check has run. After that, revalidateFields also
     * reruns its format check on every edit anywhere.
     */
    private boolean emailTouched = false;
    private boolean passwordTouched = false;
    private boolean repeatPasswordTouched = false;
    private boolean repeatEmailTouched = false;

    /**
     * True while the password is masked. The eye icon's click handler reads it to choose the next
     * transformation and then flips it.
     */
    private AtomicBoolean passwordHidden = new AtomicBoolean(true);
    private AtomicBoolean repeatPasswordHidden = new AtomicBoolean(true);

    /**
     * Returns the checkbox state. With checkAndShowError true it also adds or removes
     * "condiciones"; updateSubmitButton passes false, so reading the state there leaves errors
     * unchanged.
     */
    private boolean isTermsChecked(boolean checkAndShowError) {
        boolean checked = termsCheckBox.isChecked();

        if (checkAndShowError) {
            if (!checked) {
                errors.put("condiciones", getResources().getString(R.string.aceptar_condiciones));
            } else if (errors.get("condiciones") != null) {
                errors.remove("condiciones");
            }
        }

        return checked;
    }

    /**
     * Each edit reruns only the name's emptiness check, then refreshes the message and the button.
     */
    private TextWatcher usernameWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            checkUsernameEmpty(true);
            updateErrorDisplay();
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    /**
     * Same pattern as the name watcher, for the last name.
     */
    private TextWatcher lastnameWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            checkLastnameEmpty(true);
            updateErrorDisplay();
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    /**
     * Besides the emptiness check it calls revalidateFields, so editing the email also rechecks
     * the repeat-email match and, once the fields are touched, the email format and password
     * length.
     */
    private TextWatcher emailWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            checkEmailEmpty(true);
            revalidateFields();
            updateErrorDisplay();
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    /**
     * Same pattern as the name watcher, for the postal code.
     */
    private TextWatcher postalCodeWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            checkPostalCodeEmpty(true);
            updateErrorDisplay();
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    private boolean checkEmailEmpty(boolean checkAndShowError) {
        // Text is trimmed before the length test, so "   " counts as empty. The other
        // check...Empty methods follow the same rule.
        boolean empty = emailField.getText().toString().trim().length() == 0;

        if (checkAndShowError) {
            if (empty) {
                errors.put("email_empty", getResources().getString(R.string.error_campo_correo_vacio));
            } else if (errors.get("email_empty") != null) {
                errors.remove("email_empty");
            }
        }

        return empty;
    }

    /**
     * Runs the format check when the field loses focus, or when it gains focus while the six
     * fields named in the call are all filled. The email fields are not among them. For example,
     * focusing email while the postal code is blank skips the check, but updateErrorDisplay still
     * runs.
     */
    private View.OnFocusChangeListener emailFocusListener = (v, hasFocus) -> {
        if (!hasFocus || allTrue(!checkPasswordEmpty(false), !checkRepeatPasswordEmpty(false),
                !checkUsernameEmpty(false), !checkLastnameEmpty(false), !checkPostalCodeEmpty(false), !checkCommunityEmpty(false))) {
            emailTouched = true;
            validateEmailFormat();
        }

        updateErrorDisplay();
    };

    private void validateEmailFormat() {
        // Matches the untrimmed text, so leading or trailing spaces fail the pattern.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches()) {
            errors.put("email_valid", getResources().getString(R.string.invalid_email));
        } else if (errors.get("email_valid") != null) {
            errors.remove("email_valid");
        }
    }

    /**
     * Same gating as the email focus listener. Setting repeatEmailTouched switches
     * validateRepeatEmail from a prefix comparison to an exact one from now on.
     */
    private View.OnFocusChangeListener repeatEmailFocusListener = (v, hasFocus) -> {
        if (!hasFocus || allTrue(!checkPasswordEmpty(false), !checkRepeatPasswordEmpty(false),
                !checkUsernameEmpty(false), !checkLastnameEmpty(false), !checkPostalCodeEmpty(false), !checkCommunityEmpty(false))) {
            repeatEmailTouched = true;
            validateRepeatEmail();
        }

        updateErrorDisplay();
    };

    /**
     * Like the email watcher, it reruns both match checks through revalidateFields on every edit.
     */
    private TextWatcher repeatEmailWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            checkRepeatEmailEmpty(true);
            revalidateFields();
            updateErrorDisplay();
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    private boolean checkRepeatEmailEmpty(boolean checkAndShowError) {
        boolean empty = repeatEmailField.getText().toString().trim().length() == 0;

        if (checkAndShowError) {
            if (empty) {
                errors.put("repeat_email_empty", getResources().getString(R.string.error_campo_repeticion_correo_vacio));
            } else if (errors.get("repeat_email_empty") != null) {
                errors.remove("repeat_email_empty");
            }
        }

        return empty;
    }

    /**
     * Editing the password reruns the repeat-password match too, so changing either field updates
     * the mismatch error.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            checkPasswordEmpty(true);
            revalidateFields();
            updateErrorDisplay();
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    private boolean checkPasswordEmpty(boolean checkAndShowError) {
        boolean empty = passwordField.getText().toString().trim().length() == 0;

        if (checkAndShowError) {
            if (empty) {
                errors.put("password_empty", getResources().getString(R.string.error_campo_contrasena_vacio));
            } else if (errors.get("password_empty") != null) {
                errors.remove("password_empty");
            }
        }

        return empty;
    }

    /**
     * Same gating as the email focus listener. After the first run, revalidateFields also rechecks
     * the length on every edit.
     */
    private View.OnFocusChangeListener passwordFocusListener = (v, hasFocus) -> {
        if (!hasFocus || allTrue(!checkPasswordEmpty(false), !checkRepeatPasswordEmpty(false),
                !checkUsernameEmpty(false), !checkLastnameEmpty(false), !checkPostalCodeEmpty(false), !checkCommunityEmpty(false))) {
            passwordTouched = true;
            validatePasswordLength();
        }

        updateErrorDisplay();
    };

    private void validatePasswordLength() {
        int minimumLength = 8;
        // Counts raw characters, spaces included: "1234567" (7) fails and "12345678" (8) passes.
        // Eight spaces pass this check, but checkPasswordEmpty trims them and reports empty.
        boolean secure = passwordField.getText().length() >= minimumLength;

        if (!secure) {
            errors.put("password_valid", getResources().getString(R.string.contrasena_no_segura_ocho));
        } else if (errors.get("password_valid") != null) {
            errors.remove("password_valid");
        }
    }

    /**
     * Runs validateRepeatPassword through revalidateFields. Before the field is touched that check
     * is in prefix mode, so partial typing is not flagged.
     */
    private TextWatcher repeatPasswordWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            checkRepeatPasswordEmpty(true);
            revalidateFields();
            updateErrorDisplay();
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };


    private boolean checkPostalCodeEmpty(boolean checkAndShowError) {
        boolean empty = postalCodeField.getText().toString().trim().length() == 0;

        if (checkAndShowError) {
            if (empty) {
                errors.put("postal_code_empty", getResources().getString(R.string.error_campo_postal_code_vacio));
            } else if (errors.get("postal_code_empty") != null) {
                errors.remove("postal_code_empty");
            }
        }

        return empty;
    }

    private boolean checkRepeatPasswordEmpty(boolean checkAndShowError) {
        boolean empty = repeatPasswordField.getText().toString().trim().length() == 0;

        if (checkAndShowError) {
            if (empty) {
                errors.put("repassword_empty", getResources().getString(R.string.error_campo_repeticion_contrasena_vacio));
            } else if (errors.get("repassword_empty") != null) {
                errors.remove("repassword_empty");
            }
        }

        return empty;
    }

    /**
     * Same gating as the email focus listener. Setting repeatPasswordTouched switches
     * validateRepeatPassword to an exact comparison.
     */
    private View.OnFocusChangeListener repeatPasswordFocusListener = (v, hasFocus) -> {
        if (!hasFocus || allTrue(!checkPasswordEmpty(false), !checkRepeatPasswordEmpty(false),
                !checkUsernameEmpty(false), !checkLastnameEmpty(false), !checkPostalCodeEmpty(false), !checkCommunityEmpty(false))) {
            repeatPasswordTouched = true;
            validateRepeatPassword();
        }

        updateErrorDisplay();
    };

    /**
     * Ignores isChecked and rereads the box through isTermsChecked(true), which adds or clears
     * "condiciones".
     */
    private CompoundButton.OnCheckedChangeListener termsCheckedListener = (buttonView, isChecked) -> {
        isTermsChecked(true);
        updateErrorDisplay();
    };

    private void validateRepeatPassword() {
        boolean equal;
        // Until touched, the repeat text only has to be a prefix of the password. For password
        // "secret12", "sec" passes and "sex" fails, and an empty repeat always passes. Once
        // touched, "secret1" against "secret12" fails.
        if (repeatPasswordTouched) {
            equal = passwordField.getText().toString().equals(repeatPasswordField.getText().toString());
        } else {
            equal = passwordField.getText().toString().startsWith(repeatPasswordField.getText().toString());
        }

        if (!equal) {
            errors.put("repassword_valid", getResources().getString(R.string.contrasena_no_igual));
        } else if (errors.get("repassword_valid") != null) {
            errors.remove("repassword_valid");
        }
    }

    private void validateRepeatEmail() {
        boolean equal;
        // Same two modes as validateRepeatPassword. The exact comparison uses equals, so the
        // operand order does not matter.
        if (repeatEmailTouched) {
            equal = repeatEmailField.getText().toString().equals(emailField.getText().toString());
        } else {
            equal = emailField.getText().toString().startsWith(repeatEmailField.getText().toString());
        }

        if (!equal) {
            errors.put("repeat_email_valid", getResources().getString(R.string.email_no_igual));
        } else if (errors.get("repeat_email_valid") != null) {
            errors.remove("repeat_email_valid");
        }
    }

    private boolean checkUsernameEmpty(boolean checkAndShowError) {
        boolean empty = usernameField.getText().toString().trim().length() == 0;

        if (checkAndShowError) {
            if (empty) {
                errors.put("username_empty", getResources().getString(R.string.error_campo_nombre_vacio));
            } else {
                if (errors.get("username_empty") != null) {
                    errors.remove("username_empty");
                }
            }
        }

        return empty;
    }

    private boolean checkLastnameEmpty(boolean checkAndShowError) {
        boolean empty = lastnameField.getText().toString().trim().length() == 0;

        if (checkAndShowError) {
            if (empty) {
                errors.put("lastname_empty", getResources().getString(R.string.error_campo_lastname_vacio));
            } else {
                if (errors.get("lastname_empty") != null) {
                    errors.remove("lastname_empty");
                }
            }
        }

        return empty;
    }

    /**
     * Does nothing while listener is null. Values are sent untrimmed, mobile is fixed at 1 and the
     * locale comes from DisplayUtils. onStart replaces the button's own click handling, so the
     * AlertDialog does not dismiss itself here and stays open unless the host closes it.
     */
    private void submitRegistration() {
        if (listener != null) {
            // Generate an User object
            User u = new User();
            u.name = usernameField.getText().toString();
            u.lastName = lastnameField.getText().toString();
            u.email = emailField.getText().toString();
            u.password = passwordField.getText().toString();
            u.password_confirmation = repeatPasswordField.getText().toString();
            u.terms_of_use = termsCheckBox.isChecked();
            u.locale = DisplayUtils.getLocale(getContext());
            u.mobile = 1;
            u.postalCode = postalCodeField.getText().toString();
            u.region = (String) communitySpinner.getSelectedItem();

            listener.onRegister(u);
        }
    }

    /**
     * Passes false to every check so it reads state without changing errors. The || stops at the
     * first empty field.
     */
    private boolean hasAnyEmptyField() {
        return checkUsernameEmpty(false)
                || checkEmailEmpty(false)
                || checkRepeatEmailEmpty(false)
                || checkPasswordEmpty(false)
                || checkRepeatPasswordEmpty(false)
                || checkPostalCodeEmpty(false)
                || checkLastnameEmpty(false)
                || checkCommunityEmpty(false);
    }

    /**
     * Every watcher and listener ends here, so the message and the button stay in step with errors
     * after each change.
     */
    private void updateErrorDisplay() {
        if (errors.isEmpty()) {
            resultText.setVisibility(View.INVISIBLE);
        } else {
            // The map is non-empty in this branch, so index 0 exists. The first key comes from the
            // HashMap's hash order, not from the order the errors were added.
            resultText.setText(errors.get(Objects.requireNonNull(errors.keySet().toArray())[0]));
            resultText.setVisibility(View.VISIBLE);
        }

        updateSubmitButton();
    }

    /**
     * Returns true for no arguments. Java evaluates every argument before the call, so callers run
     * all of their checks even when an early one is false.
     */
    private boolean allTrue(boolean... checks) {
        for (boolean check : checks) {
            if (!check) {
                return false;
            }
        }
        return true;
    }

    /**
     * The format and length checks wait until their field has been touched. Both match checks
     * always run, in prefix mode until the repeat field is touched.
     */
    private void revalidateFields() {
        if (emailTouched) {
            validateEmailFormat();
        }

        if (passwordTouched) {
            validatePasswordLength();
        }

        validateRepeatPassword();

        validateRepeatEmail();
    }

    private void updateSubmitButton() {
        // Does nothing when getDialog gives no dialog.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            final Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // For example, with every field filled and the terms checked but an "email_valid"
            // entry present, resultText is VISIBLE and the button stays disabled.
            if (allTrue(!hasAnyEmptyField(), !isErrorShown(), isTermsChecked(false))) {
                positiveButton.setEnabled(true);
            } else {
                positiveButton.setEnabled(false);
            }
        }
    }

    private boolean isErrorShown() {
        // updateErrorDisplay uses only INVISIBLE and VISIBLE, so any other visibility, GONE
        // included, would read as an error being shown.
        return resultText.getVisibility() != View.INVISIBLE;
    }

    private boolean checkCommunityEmpty(boolean checkAndShowError) {
        // A selected item of only spaces counts as empty, which keeps Register disabled through
        // hasAnyEmptyField.
        boolean empty = ((String) communitySpinner.getSelectedItem()).trim().length() == 0;

        if (checkAndShowError) {
            if (empty) {
                errors.put("community_empty", getResources().getString(R.string.error_campo_community_vacio));
            } else if (errors.get("community_empty") != null) {
                errors.remove("community_empty");
            }
        }

        return empty;
    }

    /**
     * Does nothing on purpose. Email, password and repeat password replace it with their own
     * listeners in onCreateDialog, while the other fields keep it.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, submitting and tapping the terms text stop calling into the old host.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's buttons exist only once it is shown, which is why the click handler is
        // attached here and not in the builder.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            final Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // onStart runs again after each stop and start. Only the first call disables the
            // button, so later calls keep the state set by updateSubmitButton.
            if (initialButtonDisabled) {
                positiveButton.setEnabled(false);
                initialButtonDisabled = false;
            }

            // Replacing the button's click listener removes AlertDialog's built-in dismiss-on-tap.
            // Rebinding on each start just replaces the earlier handler.
            positiveButton.setOnClickListener(v -> submitRegistration());
        }

        // Asks for the soft keyboard to be shown when the dialog window takes focus. onDismiss
        // hides it again.
        Objects.requireNonNull(getDialog().getWindow()).setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        // Get the layout inflater
        LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();

        View inflatedLayout = inflater.inflate(R.layout.fragment_register_dialog, null);

        resultText = inflatedLayout.findViewById(R.id.result);
        resultText.setVisibility(View.INVISIBLE);
        // setHeight takes pixels. INVISIBLE still reserves the space, so showing an error does not
        // shift the fields below.
        resultText.setHeight(110);

        usernameField = inflatedLayout.findViewById(R.id.username);
        passwordField = inflatedLayout.findViewById(R.id.password);
        emailField = inflatedLayout.findViewById(R.id.userEmail);
        repeatEmailField = inflatedLayout.findViewById(R.id.repeatUserEmail);
        repeatPasswordField = inflatedLayout.findViewById(R.id.passwordRepeat);
        lastnameField = inflatedLayout.findViewById(R.id.lastname);
        postalCodeField = inflatedLayout.findViewById(R.id.postal_code);
        communitySpinner = inflatedLayout.findViewById(R.id.autonomous_community);

        termsCheckBox = inflatedLayout.findViewById(R.id.condicionesCheck);

        usernameField.setOnFocusChangeListener(this);
        passwordField.setOnFocusChangeListener(this);
        repeatPasswordField.setOnFocusChangeListener(this);
        emailField.setOnFocusChangeListener(this);
        lastnameField.setOnFocusChangeListener(this);
        postalCodeField.setOnFocusChangeListener(this);
        communitySpinner.setOnFocusChangeListener(this);

        ImageView changePasswordVisibility = inflatedLayout.findViewById(R.id.change_password_visibility);
        ImageView changeRepeatPasswordVisibility = inflatedLayout.findViewById(R.id.change_repeat_password_visibility);

        changePasswordVisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While masked, HideReturnsTransformationMethod shows the text; otherwise the
                // password mask is applied again. The flag is flipped after the swap so it matches
                // the new state.
                passwordField.setTransformationMethod(passwordHidden.get() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                passwordHidden.getAndSet(!passwordHidden.get());
            }
        });

        changeRepeatPasswordVisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for the repeat-password field, with its own flag.
                repeatPasswordField.setTransformationMethod(repeatPasswordHidden.get() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                repeatPasswordHidden.getAndSet(!repeatPasswordHidden.get());
            }
        });

        final View txtConditions = inflatedLayout.findViewById(R.id.txtConditions);
        txtConditions.setOnClickListener(v -> {
            if(listener != null){
                listener.onTermsClick();
            }
        });

        usernameField.addTextChangedListener(usernameWatcher);

        emailField.addTextChangedListener(emailWatcher);
        // This replaces the fragment's no-op focus listener set above. Each view keeps only the
        // most recent focus listener, and the same holds for the password fields below.
        emailField.setOnFocusChangeListener(emailFocusListener);

        repeatEmailField.addTextChangedListener(repeatEmailWatcher);
        repeatEmailField.setOnFocusChangeListener(repeatEmailFocusListener);

        passwordField.addTextChangedListener(passwordWatcher);
        passwordField.setOnFocusChangeListener(passwordFocusListener);

        repeatPasswordField.addTextChangedListener(repeatPasswordWatcher);
        repeatPasswordField.setOnFocusChangeListener(repeatPasswordFocusListener);

        lastnameField.addTextChangedListener(lastnameWatcher);
        postalCodeField.addTextChangedListener(postalCodeWatcher);

        termsCheckBox.setOnCheckedChangeListener(termsCheckedListener);

        // A new selection only refreshes the message and button state. No community error entry is
        // added here.
        communitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateErrorDisplay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateErrorDisplay();
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflatedLayout)

                // Add action buttons, the positive click handler is set when the dialog starts
                .setPositiveButton(R.string.register, null)
                .setNegativeButton(R.string.cancel, null)
        ;

        // Back presses and taps outside the dialog do not close it, so it closes through Cancel or
        // through the host.
        builder.setCancelable(false);

        // Create the AlertDialog object and return it

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hides the keyboard that onStart asked to show, so it does not stay open over the
        // activity.
        hideKeyboard();
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        // Returns quietly when getActivity() gives null or no view has focus.
        if (activity == null) return;
        View focusView = activity.getCurrentFocus();
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && focusView != null) {
            inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }
}
