/*
 * Lets the user set an emergency message and up to two recipient phone numbers, and keeps them in
 * the GMOOH shared preferences. onCreate fills the screen from those preferences. The add buttons
 * open the system contact picker, and onActivityResult writes the picked name and number into
 * whichever slot's flag is set. The recipient values live in static fields that are shared by the
 * listeners, the picker result and the three save paths: the keyboard Go action, the toolbar up
 * arrow and the back key. Each save needs a non-blank recipient label and a non-blank message, and
 * leaving opens CheckInActivity when the screen was launched with fromHome.
 */
package com.norvarix.thoddy.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.utils.AppUtils;
import com.norvarix.thoddy.utils.MarshMallowPermissions;

public class SettingGmooh extends AppCompatActivity {

    String TAG = "SettingGmooth";
    /**
     * Mark which slot the pending contact pick belongs to. Both buttons use the same PICK_CONTACT
     * request code, so these flags are the only way onActivityResult tells the slots apart.
     */
    boolean btn_add_recipient1_isClicked, btn_add_recipient2_isClicked;
    EditText et_message;
    TextView txt_add_recipient1, txt_add_recipient2;
    ImageView clear1, clear2;
    Button btn_add_recipient1, btn_add_recipient2;
    static final int PICK_CONTACT = 1;
    ProgressDialog progressDialog;
    /**
     * These are static, so the values outlive this activity instance within the process. onCreate
     * overwrites a pair only when its saved number passes the length check; otherwise whatever an
     * earlier instance left stays. cNumber1 and cNumber2 hold what gets saved, which may differ
     * from the stripped text shown in the labels.
     */
    public static String name1 = "", cNumber1 = "", name2 = "", cNumber2 = "";
    /**
     * Set from the fromHome extra, and decides whether leaving by back or up opens
     * CheckInActivity.
     */
    boolean isFromHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_gmooh);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().getBooleanExtra("fromHome", false)) {
            isFromHome = true;
        }

        et_message = (EditText) findViewById(R.id.et_message);
        btn_add_recipient1 = (Button) findViewById(R.id.btn_add_recipient1);
        btn_add_recipient2 = (Button) findViewById(R.id.btn_add_recipient2);
        txt_add_recipient1 = (TextView) findViewById(R.id.txt_add_recipient1);
        txt_add_recipient2 = (TextView) findViewById(R.id.txt_add_recipient2);
        clear1 = (ImageView) findViewById(R.id.clear1);
        clear2 = (ImageView) findViewById(R.id.clear2);
        // Any exception during setup is swallowed here and printed only when DEBUG is on.
        // Listeners after the failing step are then never attached.
        try {

            // Clearing a slot empties both the label and the static pair, so the next save writes
            // empty strings for that recipient.
            clear1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_add_recipient1.setText("");
                    name1 = "";
                    cNumber1 = "";
                }
            });
            clear2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_add_recipient2.setText("");
                    name2 = "";
                    cNumber2 = "";
                }
            });
            if (AppUtils.showLogs) {
                Log.v(TAG, "called");
            }
            // Together these let the message wrap over as many lines as it needs instead of
            // scrolling sideways.
            et_message.setHorizontallyScrolling(false);
            et_message.setHorizontalScrollBarEnabled(false);
            et_message.setMaxLines(Integer.MAX_VALUE);
            // autoFill the inputbox
            if (AppController_Thoddy.getSpMatchPrefGMOOH().getString("add_recipient1_number", "").length() > 5) {
                // A saved number must be longer than five characters to count. A stored "12345" is
                // ignored, and the slot keeps its current static values.
                name1 = AppController_Thoddy.getSpMatchPrefGMOOH().getString("add_recipient1_name", "");
                // The pattern strips ( ) - + . ^ : and commas but keeps digits and spaces, so a
                // saved "+1 (555) 010-2000" is held and shown as "1 555 0102000".
                cNumber1 = AppController_Thoddy.getSpMatchPrefGMOOH().getString("add_recipient1_number", "").replaceAll("[\\(\\)\\-\\+\\.\\^:,]", "");
                txt_add_recipient1.setText(cNumber1);
            }
            if (AppController_Thoddy.getSpMatchPrefGMOOH().getString("add_recipient2_number", "").length() > 5) {
                name2 = AppController_Thoddy.getSpMatchPrefGMOOH().getString("add_recipient2_name", "");
                cNumber2 = AppController_Thoddy.getSpMatchPrefGMOOH().getString("add_recipient2_number", "").replaceAll("[\\(\\)\\-\\+\\.\\^:,]", "");
                txt_add_recipient2.setText(cNumber2);
            }

            // The message is restored only when one was saved; otherwise the layout's own text
            // stays.
            if (AppController_Thoddy.getSpMatchPrefGMOOH().getString("emergency_message", "").length() > 0) {
                if (AppUtils.showLogs) {
                    Log.v(TAG, "  emergency_message  " + AppController_Thoddy.getSpMatchPrefGMOOH().getString("emergency_message", ""));
                }

                et_message.setText("" + AppController_Thoddy.getSpMatchPrefGMOOH().getString("emergency_message", ""));
            }


            // Only IME_ACTION_GO is handled. It saves without closing the screen and returns true
            // to consume the action, while any other action returns false and falls through to the
            // default handling.
            et_message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        if (AppUtils.showLogs) {
                            Log.v(TAG, "onEditorAction Done pressed");
                        }
                        if (AppUtils.showLogs) {
                            Log.v(TAG, "Got Clicked");
                        }
                        // The check reads the labels, not the static numbers. A picked contact
                        // with no phone number leaves an empty label, so it counts as not chosen.
                        if (txt_add_recipient1.getText().toString().trim().equals("") && txt_add_recipient2.getText().toString().trim().equals("")) {
                            Toast.makeText(SettingGmooh.this, "Please choose at least a single contact", Toast.LENGTH_LONG).show();
                        } else {
                            if (et_message.getText().toString().trim().length() > 0) {
                                // Writes both slots, the message and a copy of the UserId from the
                                // user-info preferences in one synchronous commit. An empty slot
                                // is stored as empty strings.
                                AppController_Thoddy.getSpMatchPrefGMOOH().edit()
                                        .putString("add_recipient1_name", "" + name1)
                                        .putString("add_recipient1_number", "" + cNumber1)
                                        .putString("add_recipient2_name", "" + name2)
                                        .putString("add_recipient2_number", "" + cNumber2)
                                        .putString("UserId", "" + AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", ""))
                                        .putString("emergency_message", et_message.getText().toString()).commit();
                            } else {
                                // With a recipient but no message, nothing is saved, and the error
                                // and focus point the user at the message box.
                                et_message.setError("Please enter message");
                                et_message.requestFocus();
                            }
                        }
                        handled = true;
                    }
                    return handled;
                }
            });


            btn_add_recipient1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The permission request is asynchronous, so the picker opens straight after
                    // it whatever the answer. The number lookup in onActivityResult checks the
                    // permission again itself.
                    requestPermIfNeed();
                    btn_add_recipient1_isClicked = true;
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(contactPickerIntent, PICK_CONTACT);
                }
            });
            btn_add_recipient2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermIfNeed();
                    btn_add_recipient2_isClicked = true;
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(contactPickerIntent, PICK_CONTACT);
                }
            });
            // Asks for contacts access through the helper class as soon as the screen opens.
            if (!MarshMallowPermissions.checkPermissionForContact(SettingGmooh.this)) {
                MarshMallowPermissions.requestPermissionForContact(this);
            }
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On API 23 and above, asks for READ_CONTACTS with request code 200 when it is not yet
     * granted. On older versions the method does nothing.
     */
    public void requestPermIfNeed() {
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = SettingGmooh.this.checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                String[] perms = {Manifest.permission.READ_CONTACTS};
                requestPermissions(perms, 200);
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Stays empty unless the contact has a phone number and contacts access is granted.
        String cNumber = "";
        switch (reqCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // Reads the picked contact's row; only the first row is used.
                    Cursor c = managedQuery(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id =
                                c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        String hasPhone =
                                c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // With no phone number, or without the contacts permission that reading
                        // the phone table needs, cNumber stays "" but the display name is still
                        // stored in the slot.
                        if (hasPhone.equalsIgnoreCase("1") && MarshMallowPermissions.checkPermissionForContact(this)) {
                            // Looks up the phone rows for this contact id and takes the NUMBER of
                            // the first one, so a contact with several numbers contributes only
                            // one.
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            phones.moveToFirst();
                            cNumber =
                                    phones.getString(
                                            phones.getColumnIndex(
                                                    ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phones.close();

                            System.out.println("number is:" + cNumber);
                        }
                        String name =
                                c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        System.out.println("name is:" + name);
                        // Slot 1 is checked first, and each button press sets only its own flag,
                        // so the contact lands in the slot whose button opened the picker. The
                        // label shows the stripped number, while cNumber1 keeps the raw one, which
                        // is what a later save writes.
                        if (btn_add_recipient1_isClicked) {
                            txt_add_recipient1.setText("" + cNumber.replaceAll("[\\(\\)\\-\\+\\.\\^:,]", ""));
                            btn_add_recipient1_isClicked = false;
                            name1 = name;
                            cNumber1 = cNumber;
                        } else if (btn_add_recipient2_isClicked) {
                            txt_add_recipient2.setText("" + cNumber.replaceAll("[\\(\\)\\-\\+\\.\\^:,]", ""));
                            btn_add_recipient2_isClicked = false;
                            name2 = name;
                            cNumber2 = cNumber;
                        }
                    }
                }
                // A cancelled pick leaves no slot waiting for the next one.
                btn_add_recipient1_isClicked = false;
                btn_add_recipient2_isClicked = false;
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow saves under the same rules as the Go action, but fails silently
        // when no recipient or no message is set, then closes the screen.
        if (id == android.R.id.home) {
            if (txt_add_recipient1.getText().toString().trim().equals("") && txt_add_recipient2.getText().toString().trim().equals("")) {
                // no contact chosen: nothing to save
            } else {
                if (et_message.getText().toString().trim().length() > 0) {
                    AppController_Thoddy.getSpMatchPrefGMOOH().edit()
                            .putString("add_recipient1_name", "" + name1)
                            .putString("add_recipient1_number", "" + cNumber1)
                            .putString("add_recipient2_name", "" + name2)
                            .putString("add_recipient2_number", "" + cNumber2)
                            .putString("UserId", "" + AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", ""))
                            .putString("emergency_message", et_message.getText().toString()).commit();
                }
            }
            // When the screen was launched with fromHome, CheckInActivity is started before
            // finishing, so leaving returns there.
            if (isFromHome) {
                startActivity(new Intent(SettingGmooh.this, CheckInActivity.class));
            }
            finish();
        }

        // Every item, including home after finish(), is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The back key mirrors the up arrow: the same save rule, the same fromHome redirect, and
        // finish() in place of the default back handling.
        if (txt_add_recipient1.getText().toString().trim().equals("") && txt_add_recipient2.getText().toString().trim().equals("")) {
            // no contact chosen: nothing to save
        } else {
            if (et_message.getText().toString().trim().length() > 0) {
                AppController_Thoddy.getSpMatchPrefGMOOH().edit()
                        .putString("add_recipient1_name", "" + name1)
                        .putString("add_recipient1_number", "" + cNumber1)
                        .putString("add_recipient2_name", "" + name2)
                        .putString("add_recipient2_number", "" + cNumber2)
                        .putString("UserId", "" + AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", ""))
                        .putString("emergency_message", et_message.getText().toString()).commit();
            }
        }
        if (isFromHome) {
            startActivity(new Intent(SettingGmooh.this, CheckInActivity.class));
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the helper's request code is matched, and a grant triggers nothing here. The
            // permission is read again when a contact is picked.
            case MarshMallowPermissions.CONTACT_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }
}
