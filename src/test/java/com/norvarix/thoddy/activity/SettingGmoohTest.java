/*
 * Tests the emergency-contact settings screen: picking contacts into slots, validating and storing
 * the message, and behaviour without the contacts permission. AddressBook answers the device's
 * contacts queries with one contact and one phone number, and refuses the number without
 * READ_CONTACTS. setUp registers that provider and a user id before building the screen. pickAda
 * taps a slot's add button, checks that the request is a contact pick, and returns contact 7 as
 * the result. Pressing GO on the message field is what stores the settings, which the tests read
 * back from the GMOOH preferences.
 */
package com.norvarix.thoddy.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.Backdrop;
import com.norvarix.thoddy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingGmoohTest {

    /** The device's address book: one contact, id 7, with one phone number that only the contacts permission reads. */
    public static class AddressBook extends Backdrop.DeviceProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Without the permission only the phone-number query fails; the contact row itself can
            // still be read.
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                    && uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
                throw new SecurityException("reading the phone numbers needs READ_CONTACTS");
            // The contact row for id 7, marked as having a phone number.
            if (uri.equals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7))) {
                MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
                contact.addRow(new Object[]{7, "1", "Ada Lovelace"});
                return contact;
            }
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // A number is returned only when the selection string is exactly "contact_id = 7" (the
            // CONTACT_ID column name plus " = 7"); any other query gets an empty cursor.
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                    && (ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = 7").equals(selection))
                phones.addRow(new Object[]{"+1 (555) 010-9999"});
            return phones;
        }
    }

    private SettingGmooh screen;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // The user id is expected to be copied into the GMOOH preferences when the settings are
        // stored.
        AppController_Thoddy.getSpUserInfoThoddy().edit().putString("UserId", "42").commit();
        // Built after the provider is registered, so the screen's queries reach AddressBook.
        screen = Robolectric.buildActivity(SettingGmooh.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps that slot's add button and picks Ada in the device's contact picker. */
    private void pickAda(int button) {
        screen.findViewById(button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        // The picked address is the contact's own address with id 7 appended, as the device's
        // picker returns it.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
    }

    @Test
    public void aPickedContactAndTheMessageAreStored() {
        // Opened without the contacts permission, the screen asks for it.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        pickAda(R.id.btn_add_recipient1);
        // The slot shows the number without its punctuation, while the raw number is what gets
        // stored.
        assertEquals("1 555 0109999", text(R.id.txt_add_recipient1));
        EditText message = screen.findViewById(R.id.et_message);
        message.setText("Please call me");
        // The GO action on the message field stores the settings.
        message.onEditorAction(EditorInfo.IME_ACTION_GO);

        SharedPreferences prefs = AppController_Thoddy.getSpMatchPrefGMOOH();
        assertEquals("Ada Lovelace", prefs.getString("add_recipient1_name", ""));
        assertEquals("+1 (555) 010-9999", prefs.getString("add_recipient1_number", ""));
        // The default "none" would come back if the key were missing, so "" shows the empty slot 2
        // was written.
        assertEquals("", prefs.getString("add_recipient2_number", "none"));
        assertEquals("Please call me", prefs.getString("emergency_message", ""));
        assertEquals("42", prefs.getString("UserId", ""));

        // A new screen reloads the stored contact and message.
        screen = Robolectric.buildActivity(SettingGmooh.class).setup().get();
        assertEquals("1 555 0109999", text(R.id.txt_add_recipient1));
        assertEquals("Please call me", text(R.id.et_message));
    }

    @Test
    public void nothingIsStoredWithoutAContactOrAMessage() {
        EditText message = screen.findViewById(R.id.et_message);
        message.setText("Please call me");
        message.onEditorAction(EditorInfo.IME_ACTION_GO);
        // With no contact chosen nothing is stored and a toast is shown.
        assertEquals("Please choose at least a single contact", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        pickAda(R.id.btn_add_recipient1);
        // A message of only spaces counts as empty and is flagged on the field.
        message.setText("   ");
        message.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Please enter message", message.getError().toString());
        screen.onBackPressed();
        // Neither failed attempt nor the back press stored the message.
        assertFalse(AppController_Thoddy.getSpMatchPrefGMOOH().contains("emergency_message"));
    }

    @Test
    public void aPickFillsTheSlotTappedAndNeedsThePermissionForTheNumber() {
        // Denied, the picker still hands Ada back: no number can be read, and the screen goes on.
        pickAda(R.id.btn_add_recipient1);
        // Without the permission AddressBook throws on the number query; the slot is left empty
        // and the screen keeps working.
        assertEquals("", text(R.id.txt_add_recipient1));

        // Slot 1's picker is cancelled; slot 2's pick then fills slot 2.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.findViewById(R.id.btn_add_recipient1).performClick();
        ShadowActivity.IntentForResult cancelled = shadowOf(screen).getNextStartedActivityForResult();
        // A cancelled pick leaves slot 1 unchanged.
        shadowOf(screen).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        pickAda(R.id.btn_add_recipient2);
        assertEquals("1 555 0109999", text(R.id.txt_add_recipient2));
        // The pick fills only the slot whose button was tapped.
        assertEquals("", text(R.id.txt_add_recipient1));
    }
}
