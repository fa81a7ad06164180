/*
 * Robolectric tests that start a StubServer before and stop it after each test, then drive two
 * screens. The invite test logs in and registers the Contacts provider under the contacts
 * authority. It grants READ_CONTACTS only after the screen has asked for it, then follows one
 * selected contact from the tap, through the sent invitation, to a fresh screen that leaves that
 * contact out. The language test picks Spanish, then English, and checks both the cube grid's
 * entries and the two cache files in the app's files directory. Every action that starts work is
 * followed by AppHost.runServices or AppHost.idle before its effects are asserted.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tortedex.beqbe.AppHost;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.services.MyIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

/**
 * Inviting phone contacts (InviteContactsActivity) and the content language
 * (SelectLanguageActivity), as reached from the edit screen's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Started in setUp and stopped in tearDown, so each test begins against its own server.
     */
    private StubServer server;

    /** The phone's contacts: their email addresses. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers only the Email content URI, with five rows, of which "sin correo" is not an
         * address; any other URI gets an empty cursor with the same single column, so it finds no
         * rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor emails = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS});
            if (ContactsContract.CommonDataKinds.Email.CONTENT_URI.equals(uri)) {
                for (String email : new String[]{"pepe@example.com", "luis@example.com", "sin correo",
                        "marta@example.com", "rosa@example.com"}) {
                    emails.addRow(new Object[]{email});
                }
            }
            return emails;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing, so every query returns the same five rows; pepe is still in the
         * provider when the fresh screen at the end of the invite test queries it, so his absence
         * there must come from the record of the invitation.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void contactsAreCheckedSelectedAndInvited() {
        // Logging in first, with its queued work run, gives the screen a session before it is
        // built.
        MyIntentService.startLogin(app, "ana@example.com", "ana12345");
        AppHost.runServices();
        // Registered under ContactsContract.AUTHORITY so that the screen's queries on
        // Email.CONTENT_URI reach Contacts.query.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        // setup() takes the screen through create, start and resume, which is where it asks for
        // the permission checked next.
        ActivityController<InviteContactsActivity> controller = Robolectric.buildActivity(InviteContactsActivity.class).setup();
        InviteContactsActivity screen = controller.get();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // Before the grant no service has been started, so nothing is read from the contacts yet.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Granted in the system's dialog, after which the screen resumes; then it resumes once more.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        controller.pause().resume();
        AppHost.runServices();
        // The exact two-entry list checked below would fail if this second resume loaded the
        // contacts again and appended them.
        controller.pause().resume();
        AppHost.runServices();

        View list = screen.findViewById(R.id.contacts_recycler);
        // Of the provider's five rows only pepe and rosa are expected, so "sin correo", luis and
        // marta must all be left out before display.
        assertEquals(List.of("pepe@example.com", "rosa@example.com"), AppHost.texts(list));
        // The count in the button text follows the number of shown contacts, two here.
        assertEquals("Seleccionar todos (2)", ((TextView) screen.findViewById(R.id.btnSelect)).getText().toString());

        // One tap selects the first contact once.
        View first = ((android.view.ViewGroup) list).getChildAt(0);
        // The events go to the list, so y adds the child's top to reach its centre in list
        // coordinates; x takes half the child's width, which assumes the child starts at the
        // list's left edge.
        float x = first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap, well within the long-press
        // timeout.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // View delivers a tap's click by posting it, so the looper must run before the selection
        // takes effect.
        AppHost.idle();

        // Had the tap toggled the selection twice, nothing would be selected and pepe would still
        // be listed after sending.
        screen.findViewById(R.id.sendInvites).performClick();
        AppHost.runServices();
        assertEquals(List.of("rosa@example.com"), AppHost.texts(list));
        // The confirmation is the latest dialog shown; android.R.id.button1 is its positive
        // button, and pressing it finishes the screen.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(notice.getWindow().getDecorView()).contains("Invitaciones enviadas"));
        notice.findViewById(android.R.id.button1).performClick();
        AppHost.idle();
        assertTrue(screen.isFinishing());

        // A new check of the phone's contacts leaves out the one just invited.
        InviteContactsActivity again = Robolectric.buildActivity(InviteContactsActivity.class).setup().get();
        AppHost.runServices();
        assertEquals(List.of("rosa@example.com"), AppHost.texts(again.findViewById(R.id.contacts_recycler)));
    }

    @Test
    public void pickedLanguageIsTheOneTheGridIsAskedIn() {
        SelectLanguageActivity picker = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
        // Tapping Spanish finishes the picker, and the intent it started is the one used to build
        // the home screen.
        picker.findViewById(R.id.language_select_spanish).performClick();
        assertTrue(picker.isFinishing());
        MainCubesActivity home = Robolectric.buildActivity(MainCubesActivity.class, AppHost.nextStarted(picker)).setup().get();
        AppHost.runServices();
        // With Spanish chosen, the English-language cube is absent from the grid.
        assertFalse(AppHost.texts(home.getWindow().getDecorView()).contains("English conversation club"));
        // Both files are written while the home screen loads; the English choice below must delete
        // them.
        File grid = new File(app.getFilesDir(), "grid_cache.json");
        File categories = new File(app.getFilesDir(), "categories.json");
        assertTrue(grid.exists() && categories.exists());

        picker = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
        picker.findViewById(R.id.language_select_english).performClick();
        // The files are gone right after the tap, before any home screen is built, so the next
        // grid cannot come from the Spanish cache.
        assertFalse(grid.exists() || categories.exists());
        home = Robolectric.buildActivity(MainCubesActivity.class, AppHost.nextStarted(picker)).setup().get();
        AppHost.runServices();
        // Fetched anew in English, the grid now includes the English-language cube.
        assertTrue(AppHost.texts(home.getWindow().getDecorView()).contains("English conversation club"));
    }
}
