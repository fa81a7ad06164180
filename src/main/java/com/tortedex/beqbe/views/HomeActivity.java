/*
 * One receiver handles four service replies: login, register, password recovery and the cube
 * behind the terms. It is registered only between onResume and onPause. Each dialog callback shows
 * the progress dialog and starts the matching MyIntentService call; the reply hides it and then
 * shows a message, opens the home grid or opens the cube. Pausing also hides the progress dialog,
 * because a reply that arrives while paused is never heard.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.dialogs.ForgotPasswordDialog;
import com.tortedex.beqbe.dialogs.LoginDialog;
import com.tortedex.beqbe.dialogs.RegisterDialogFragment;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.User;
import com.tortedex.beqbe.services.MyIntentService;

/**
 * Welcome screen that "need login" notices open. It hosts the login, register and forgot-password
 * dialogs, hands their input to MyIntentService and shows the service's replies.
 */
public class HomeActivity extends ProgressDialogActivity implements LoginDialog.LoginListener,
        RegisterDialogFragment.RegisterListener, ForgotPasswordDialog.ForgotPasswordListener {

    /**
     * Set each time the register button opens a dialog, so a reply asking for confirmation can
     * dismiss it.
     */
    private RegisterDialogFragment registerDialog;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every reply hides the progress dialog first, including the terms reply, whose
            // request shows none.
            hideProgressDialog();
            boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
            // The server's text is shown when present; when it is null or empty, the fixed error
            // string for that action is used.
            String text = intent.getStringExtra("text");
            if ("com.bpmsocialmedia.services.action.LOGIN".equals(intent.getAction())) {
                if (error) {
                    showMessage(TextUtils.isEmpty(text) ? getString(R.string.error_credenciales) : text);
                } else {
                    openMain();
                }
            } else if ("com.bpmsocialmedia.services.action.REGISTER".equals(intent.getAction())) {
                if (error) {
                    showMessage(TextUtils.isEmpty(text) ? getString(R.string.error_registro) : text);
                } else if (intent.getBooleanExtra("com.tortedex.beqbe.CONFIRMATION", false)) {
                    // The account exists but its email must be confirmed before logging in.
                    if (registerDialog != null) registerDialog.dismiss();
                    showMessage(getString(R.string.confirmation_required));
                } else {
                    openMain();
                }
            } else if ("com.tortedex.beqbe.services.action.RECOVER_PASSWORD".equals(intent.getAction())) {
                if (error) {
                    showMessage(TextUtils.isEmpty(text) ? getString(R.string.error_recuperar_contrasena) : text);
                } else {
                    showMessage(getString(R.string.recuperar_contrasena_enviado));
                }
            } else if ("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN".equals(intent.getAction())) {
                Cube cube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                // A failed or empty terms reply is dropped without a message.
                if (error || cube == null) return;
                Intent i = new Intent(HomeActivity.this, CubeActivityWebView.class);
                // Both the id and the whole cube are passed, so the viewer starts with the cube
                // already in hand.
                i.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
                i.putExtra("com.tortedex.beqbe.CUBE", cube);
                startActivity(i);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        findViewById(R.id.login_btn).setOnClickListener(v ->
                new LoginDialog().show(getSupportFragmentManager(), "login"));
        findViewById(R.id.register_btn).setOnClickListener(v -> {
            registerDialog = new RegisterDialogFragment();
            registerDialog.show(getSupportFragmentManager(), "register");
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hidden here because, with the receiver gone, no reply can hide it any more.
        hideProgressDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The login and register actions use a different prefix from the other two; each string
        // must match the service's broadcast exactly, or its reply is never heard.
        IntentFilter intentFilter = new IntentFilter("com.bpmsocialmedia.services.action.LOGIN");
        intentFilter.addAction("com.bpmsocialmedia.services.action.REGISTER");
        intentFilter.addAction("com.tortedex.beqbe.services.action.RECOVER_PASSWORD");
        intentFilter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onLogin(String username, String password) {
        showProgressDialog(getString(R.string.loading));
        MyIntentService.startLogin(this, username, password);
    }

    @Override
    public void onForgotPassword() {
        ForgotPasswordDialog.newInstance().show(getSupportFragmentManager(), "forgot");
    }

    @Override
    public void onEmailSubmitted(String email) {
        showProgressDialog(getString(R.string.loading));
        MyIntentService.startRecoverPassword(this, email);
    }

    @Override
    public void onRegister(User u) {
        showProgressDialog(getString(R.string.loading));
        MyIntentService.startRegister(this, u);
    }

    /**
     * The terms string resource is a cube slug; its reply opens the cube.
     */
    @Override
    public void onTermsClick() {
        // No progress dialog is shown for this request; its reply opens the cube viewer.
        MyIntentService.startGetCubeBySlugNoToken(this, getString(R.string.termsAndConditionsUrl));
    }

    private void showMessage(String text) {
        // The OK button only closes the dialog.
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setMessage(text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Logged in: the home grid opens as a new task, so no screen of the logged-out state is left.
     */
    private void openMain() {
        Intent intent = new Intent(this, MainCubesActivity.class);
        // Clearing the task removes every logged-out screen below this one, and finish closes this
        // one too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
