/*
 * Drives HomeActivity's login, register and forgot-password dialogs as a user would, then runs the
 * queued MyIntentService work so the answers come back. It checks what the app does with them:
 * which screen opens, what is stored in MyApp_Settings, and which message the dialog or toast
 * shows. Helpers open each dialog by its fragment tag, fill its fields and press its positive
 * button, while AppHost supplies the looper, service and started-activity steps. Every test gets a
 * new StubServer and a new HomeActivity.
 */
package com.tortedex.beqbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.utils.AppConfig;
import com.tortedex.beqbe.views.HomeActivity;
import com.tortedex.beqbe.views.MainCubesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Log in, register and recover a password through HomeActivity's dialogs, against the server
 * stand-in, and the "need login" notice that leads there.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private StubServer server;
    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;

    @Before
    public void setUp() {
        // Started before the activity is built, so the app's base URL and group already point at
        // this server when HomeActivity is created.
        server = AppHost.startServer();
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeController.get();
    }

    @After
    public void tearDown() {
        // Stops the server after each test, freeing its port for the next setUp.
        server.stop();
    }

    @Test
    public void loginOpensHomeGridAndStoresSession() {
        login("ana@example.com", "ana12345");

        Intent next = AppHost.nextStarted(home);
        assertEquals(MainCubesActivity.class.getName(), next.getComponent().getClassName());
        // The login screen closes itself after it opens the grid.
        assertTrue(home.isFinishing());
        SharedPreferences prefs = prefs();
        // The account used here has user id 1 on StubServer.
        assertEquals(1, prefs.getInt("com.tortedex.beqbe.USER_ID", 0));
        assertNotNull(prefs.getString("auth_token", null));
    }

    @Test
    public void privateGroupOfTheLoginIsRestoredAtTheNextStart() {
        login("luis@example.com", "luis12345");
        // Once logged in, the account's group replaces the default.
        assertEquals("senior-madrid", AppConfig.groupEnv);

        // A new process starts with the default group, and the application restores the stored one.
        AppConfig.groupEnv = "canalsenior";
        ((AnalyticsApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("senior-madrid", AppConfig.groupEnv);
    }

    @Test
    public void loginRefusals() {
        Dialog dialog = openLogin();
        Button signIn = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        fill(dialog, R.id.username, "ana@example.com");
        // With the password still empty, the positive button stays off.
        assertFalse(signIn.isEnabled());
        // Blanks enable the button; the dialog's own check then shows its message and sends nothing.
        fill(dialog, R.id.password, "   ");
        // Back from the background, the filled form can still be sent.
        homeController.pause().stop().start().resume();
        assertTrue(signIn.isEnabled());
        signIn.performClick();
        // A visible result view means the dialog's own check caught the blank password.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.result).getVisibility());
        AppHost.idle();
        // An empty service queue means nothing was sent to the server.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        dialog.dismiss();

        login("ana@example.com", "wrong-password");
        assertEquals(home.getString(R.string.error_credenciales), shownMessage());
        login("pendiente@example.com", "carmen123");
        assertEquals(home.getString(R.string.confirmation_required), shownMessage());
        // Neither refusal opens another screen or stores a token.
        assertNull(AppHost.nextStarted(home));
        assertNull(prefs().getString("auth_token", null));
    }

    @Test
    public void registerCreatesAccountAndLogsIn() {
        Dialog dialog = fillRegister("Marta", "marta@example.com", "clave1234", "clave1234");
        Button register = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(register.isEnabled());
        register.performClick();
        // Drives the register call and any work queued after its answer.
        AppHost.runServices();

        assertEquals(MainCubesActivity.class.getName(), AppHost.nextStarted(home).getComponent().getClassName());
        // Only asserts that a new id above 3 was stored, not which one the server gave.
        assertTrue(prefs().getInt("com.tortedex.beqbe.USER_ID", 0) > 3);
    }

    @Test
    public void registerRules() {
        // An empty field keeps the button off.
        Dialog dialog = fillRegister("", "nuevo@example.com", "clave1234", "clave1234");
        Button register = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(register.isEnabled());
        // resultText returns null when the result view is hidden, so this also proves the message
        // is shown.
        assertEquals(home.getString(R.string.error_campo_nombre_vacio), resultText(dialog));
        // The repeated email can't be left empty.
        fill(dialog, R.id.username, "Nuevo");
        fill(dialog, R.id.repeatUserEmail, "");
        assertEquals(home.getString(R.string.error_campo_repeticion_correo_vacio), resultText(dialog));
        assertFalse(register.isEnabled());
        fill(dialog, R.id.repeatUserEmail, "nuevo@example.com");
        // The confirmation must match the password.
        fill(dialog, R.id.passwordRepeat, "clave9999");
        assertEquals(home.getString(R.string.contrasena_no_igual), resultText(dialog));
        assertFalse(register.isEnabled());
        // A malformed email is refused when the field loses focus.
        fill(dialog, R.id.passwordRepeat, "clave1234");
        EditText email = dialog.findViewById(R.id.userEmail);
        fill(dialog, R.id.userEmail, "nuevo@");
        fill(dialog, R.id.repeatUserEmail, "nuevo@");
        // setText does not move focus, so the focus listener is called directly to act out leaving
        // the field.
        email.getOnFocusChangeListener().onFocusChange(email, false);
        assertEquals(home.getString(R.string.invalid_email), resultText(dialog));
        assertFalse(register.isEnabled());
        dialog.dismiss();
        AppHost.idle();

        // The server refuses a taken email (409) and a restricted domain (401).
        registerAs("ana@example.com");
        assertEquals(home.getString(R.string.error_usuario_existente), shownMessage());
        registerAs("alguien@spam.example");
        assertEquals(home.getString(R.string.email_restriction), shownMessage());
        assertNull(AppHost.nextStarted(home));
    }

    @Test
    public void recoverPassword() {
        openForgot("ana@example.com");
        assertEquals(home.getString(R.string.recuperar_contrasena_enviado), shownMessage());

        openForgot("nadie@example.com");
        assertEquals(home.getString(R.string.user_no_exists), shownMessage());

        openForgot(" ");
        // A blank email is refused locally with a toast rather than a dialog, and no service is
        // started.
        assertEquals(home.getString(R.string.valid_email), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void needLoginNoticeLeadsToHome() {
        // No login ran in this test, so tapping the right icon shows the notice tagged log in.
        MainCubesActivity main = Robolectric.buildActivity(MainCubesActivity.class).setup().get();
        main.findViewById(R.id.right_icon).performClick();
        AppHost.idle();
        // The notice is an androidx AlertDialog. BUTTON_POSITIVE is the shared DialogInterface
        // value, so the framework constant still finds its button.
        DialogFragment notice = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("log in");
        ((androidx.appcompat.app.AlertDialog) notice.getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(HomeActivity.class.getName(), AppHost.nextStarted(main).getComponent().getClassName());
    }

    private Dialog openLogin() {
        home.findViewById(R.id.login_btn).performClick();
        // Idling lets the fragment transaction commit, so the dialog can be found by its tag.
        AppHost.idle();
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("login")).getDialog();
    }

    private void login(String email, String password) {
        Dialog dialog = openLogin();
        fill(dialog, R.id.username, email);
        fill(dialog, R.id.password, password);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the login call and delivers its answer before the dialog is closed.
        AppHost.runServices();
        // Dismissing a dialog that is already closed does nothing, so this works the same after a
        // success and after a refusal, and the next openLogin starts from a fresh click.
        dialog.dismiss();
        AppHost.idle();
    }

    private void openForgot(String email) {
        Dialog login = openLogin();
        login.findViewById(R.id.forgotPassTxt).performClick();
        AppHost.idle();
        // The forgot dialog opens from the login dialog's link and is found by its own tag. Unlike
        // the login dialog, it is an androidx AlertDialog.
        Dialog forgot = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("forgot")).getDialog();
        fill(forgot, R.id.username, email);
        ((androidx.appcompat.app.AlertDialog) forgot).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.runServices();
        login.dismiss();
        AppHost.idle();
    }

    private void registerAs(String email) {
        Dialog dialog = fillRegister("Nuevo", email, "clave1234", "clave1234");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.runServices();
        dialog.dismiss();
        AppHost.idle();
    }

    private Dialog fillRegister(String name, String email, String password, String repeat) {
        home.findViewById(R.id.register_btn).performClick();
        AppHost.idle();
        Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("register")).getDialog();
        ((Spinner) dialog.findViewById(R.id.autonomous_community)).setSelection(1);
        fill(dialog, R.id.username, "x");
        fill(dialog, R.id.username, name);
        fill(dialog, R.id.lastname, "Ruiz");
        fill(dialog, R.id.userEmail, email);
        fill(dialog, R.id.repeatUserEmail, email);
        fill(dialog, R.id.password, password);
        fill(dialog, R.id.passwordRepeat, repeat);
        // Every other required field gets a valid value and the terms box is ticked, so only the
        // varied arguments decide whether register is enabled.
        fill(dialog, R.id.postal_code, "28001");
        ((CheckBox) dialog.findViewById(R.id.condicionesCheck)).setChecked(true);
        return dialog;
    }

    private static void fill(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String resultText(Dialog dialog) {
        TextView result = dialog.findViewById(R.id.result);
        // Returns null when the result view is hidden, so a test can tell no message from an empty
        // one.
        return result.getVisibility() == View.VISIBLE ? result.getText().toString() : null;
    }

    private static String shownMessage() {
        // Server refusals and confirmations appear as dialogs, and this reads the android message
        // view of the newest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private SharedPreferences prefs() {
        return home.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
    }
}
