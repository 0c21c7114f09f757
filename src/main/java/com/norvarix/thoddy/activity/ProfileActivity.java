/*
 * Shows the signed-in user's profile (name, description, gender, birthday and photo) from the
 * shared-preferences store, lets the user edit it in a sliding panel, and posts the result as JSON
 * to the "profile/save" endpoint. The edit panel and the options menu are kept in step through
 * m_edit and invalidateOptionsMenu. A new photo goes through a fixed chain: dialogforGallery, then
 * the camera or gallery (after runtime permission checks), then performCrop, then onActivityResult
 * with CROP_FROM_CAMERA, which fills data_array and imagePath and calls saveProfileData. Fields
 * such as name, gender, description, str_birth, imagePath, data_array and fileUri are shared
 * between the UI callbacks and the background request. After a successful save, the server's "me"
 * object overwrites the stored profile, and the screen is redrawn or, for a first-time user,
 * replaced by CheckInActivity.
 */
package com.norvarix.thoddy.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.simplecropimage.CropImage;
import com.norvarix.thoddy.utils.AppUtils;
import com.norvarix.thoddy.utils.CircularImageView;
import com.norvarix.thoddy.utils.MarshMallowPermissions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * Closed first by onBackPressed and after every drawer selection in onNavigationItemSelected.
     */
    DrawerLayout drawerLayout;
    /**
     * Slide-up and slide-down animations played when panelEdit is shown or hidden.
     */
    Animation anim_in, anim_out;
    /**
     * Visible only while m_edit is true; each path that flips m_edit also changes this visibility
     * and rebuilds the menu.
     */
    LinearLayout panelEdit;
    EditText edtName, edtDescription;
    RadioGroup groupGender;
    /**
     * Set only at save time, from the group's checked id; its position in the group gives the
     * gender code.
     */
    RadioButton radioButton;
    TextView txtName, txtDescription, txtDate;
    ImageView imgUserPic;
    ProgressDialog progressDialog;

    /**
     * Gender code: 1 checks radioMale and 2 checks radioFemale; any other stored value leaves both
     * buttons unchecked.
     */
    int gender;
    String name, description;
    /**
     * Index of the last choice in the photo dialog, 0 for camera and 1 for gallery; kept across
     * showings, so the dialog reopens with that choice marked.
     */
    int selected = 0;
    /**
     * True only when the stored "UserNew" value read by showProfileData was "true"; it decides
     * whether a successful save moves on to CheckInActivity.
     */
    private boolean newuser = false;

    String TAG = "ProfileActivity";
    DisplayImageOptions options_dialog_image;
    /**
     * Compressed bytes of the last cropped photo; Base64-encoded into img_data whenever imagePath
     * is not empty.
     */
    byte[] data_array;
    /**
     * Empty until a crop result arrives; once set, the request carries the photo and onPostExecute
     * deletes the file at fileUri and clears the image caches.
     */
    String imagePath = "";
    /**
     * birthday holds the "yyyy-MM-dd" form used by the date picker; str_birth holds the "MMMM dd,
     * yyyy" form that is displayed and sent to the server.
     */
    String birthday,str_birth;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Date parsed from birthday in showProfileData; if a later parse fails, it keeps the value
     * from the previous call.
     */
    Date myDate_fb = null;

    // Indicate select gallery or camera
    static final int GALLERY_CAPTURE_IMAGE_REQUEST_CODE = 200;
    // Indicate camera capture mode
    static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    /**
     * Request code for CropImage results, used for crops started from both the camera and the
     * gallery.
     */
    static final int CROP_FROM_CAMERA = 300;
    // Indicate image type, video type sound type.
    static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * True while the edit panel is open; onCreateOptionsMenu uses it to pick the save menu or the
     * edit menu.
     */
    private boolean m_edit;
    /**
     * Target file for the camera and for the crop; onActivityResult reassigns it several times, so
     * its meaning depends on the step of the photo flow.
     */
    Uri fileUri;

    /**
     * Views must be bound before showProfileData runs, because that method writes straight into
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The same slide pair is applied again in finish(), so entering and leaving the screen use
        // one transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Links the toolbar's navigation button to the drawer; syncState makes the indicator match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                ProfileActivity.this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);

            // The drawer header shows the stored user name and the photo at profile_pic_Api_Url +
            // UserId + ".jpg", the same URL the main image uses.
            View headerView = navigationView.inflateHeaderView(R.layout.nav_header_main);
            TextView txtName = (TextView) headerView.findViewById(R.id.txtName);
            txtName.setText(AppController_Thoddy.getSpUserInfoThoddy().getString("UserName", ""));

            CircularImageView imgPhoto = (CircularImageView) headerView.findViewById(R.id.imgPhoto);
            AppController_Thoddy.getImageLoader().displayImage(getResources().getString(R.string.profile_pic_Api_Url)
                    + AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", "")
                    + ".jpg", imgPhoto, AppController_Thoddy.getImageLoaderOptionsProfilePic());
        }


        anim_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_in_up);
        anim_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_out_down);

        panelEdit = (LinearLayout) findViewById(R.id.panelEdit);
        edtName = (EditText) findViewById(R.id.edtName);
        edtDescription = (EditText) findViewById(R.id.edtDescription);
        groupGender = (RadioGroup) findViewById(R.id.groupGender);
        txtDate = (TextView) findViewById(R.id.txtDate);
        // The header's txtName above is a separate local view; this field is the profile screen's
        // own name label.
        this.txtName = (TextView) findViewById(R.id.txtName);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        imgUserPic = (ImageView) findViewById(R.id.imgUserPic);

        // Any exception here, including one thrown from showProfileData, is swallowed and printed
        // only in DEBUG builds, so the screen can end up only partly filled.
        try {

            // Falls back to ic_profile_cover_pic for an empty or failed load, caches in memory and
            // on disk, and decodes to RGB_565, which uses less memory than full ARGB.
            options_dialog_image =
                    new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.ic_profile_cover_pic)
                            .showImageOnFail(R.drawable.ic_profile_cover_pic)
                            .resetViewBeforeLoading(true)
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build();

            // Tapping the profile photo starts the photo flow through the camera or gallery
            // chooser.
            imgUserPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogforGallery();
                }
            });

            showProfileData();
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG) {
                e.printStackTrace();
            }
        }

        // "profedit" is a one-shot flag: it is cleared before the panel opens, so only the next
        // launch after it was set starts directly in edit mode.
        if (AppController_Thoddy.getSpUserInfoThoddy().getBoolean("profedit", false)) {
            AppController_Thoddy.getSpUserInfoThoddy().edit().putBoolean("profedit", false).commit();
            m_edit = true;
            panelEdit.setVisibility(View.VISIBLE);
            panelEdit.startAnimation(anim_in);
            invalidateOptionsMenu();
        }
    }

    /**
     * Back presses are handled in layers: an open drawer closes first, then an open edit panel,
     * and only then is the user asked to confirm leaving.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (m_edit) {
            // Closing the panel this way saves nothing; the typed text stays in the edit fields,
            // but the name, gender and description fields keep their old values.
            m_edit = false;
            panelEdit.startAnimation(anim_out);
            panelEdit.setVisibility(View.GONE);
            invalidateOptionsMenu();

        } else {
            // Only the OK button finishes the activity; cancel dismisses the dialog and the screen
            // stays.
            new AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to exit?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();

        }
    }

    /**
     * Called again after each invalidateOptionsMenu, so the single visible action follows m_edit:
     * save while editing, edit otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (m_edit) {
            getMenuInflater().inflate(R.menu.menu_save, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_edit, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opening the panel does not reset the edit fields; they still hold what showProfileData
        // or an earlier edit left in them.
        if (id == R.id.action_edit) {
            m_edit = true;
            panelEdit.setVisibility(View.VISIBLE);
            panelEdit.startAnimation(anim_in);
            invalidateOptionsMenu();

        } else if (id == R.id.action_save) {

            // The values are read into fields only when the network is up; without it the alert is
            // shown and the panel still closes below.
            if (AppUtils.isNetworkAvailable(ProfileActivity.this)) {

                name = edtName.getText().toString();

                // With no button checked, getCheckedRadioButtonId is -1 and no view is found, so
                // indexOfChild gives -1 and gender becomes 0. Otherwise the first child gives 1
                // and the second gives 2, so the mapping depends on the button order in the
                // layout.
                radioButton = (RadioButton) findViewById(groupGender.getCheckedRadioButtonId());
                gender = groupGender.indexOfChild(radioButton);
                gender = gender + 1;
                description = edtDescription.getText().toString();


                // The request runs only if saveProfileData's photo check passes; otherwise the
                // user is asked for a profile photo.
                saveProfileData();
            } else {
                AppUtils.alertDialog(this,
                        getResources().getString(R.string.txt_networkAlert));
            }

            // The panel closes whether or not a request was sent.
            m_edit = false;
            panelEdit.startAnimation(anim_out);
            panelEdit.setVisibility(View.GONE);
            invalidateOptionsMenu();

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * show profile data on page
     */
    private void showProfileData() {

        // Reloads the photo from the server URL built from the stored UserId, the same URL used in
        // the drawer header.
        AppController_Thoddy.getImageLoader().displayImage(getResources().getString(R.string.profile_pic_Api_Url)
                + AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", "")
                + ".jpg", imgUserPic, AppController_Thoddy.getImageLoaderOptionsProfilePic()
        );

        // Read-then-clear: writing "false" right away means any later call, for example after a
        // save, sees newuser as false. The comparison ignores case, so "TRUE" also counts.
        newuser = AppController_Thoddy.getSpUserInfoThoddy().getString("UserNew", "").equalsIgnoreCase("true");
        AppController_Thoddy.getSpUserInfoThoddy().edit().putString("UserNew", "false").commit();

        name = AppController_Thoddy.getSpUserInfoThoddy().getString("UserName", "");
        txtName.setText(name);
        edtName.setText(name);

        // A description made only of whitespace is shown and edited as empty; for example "   "
        // becomes "".
        if (AppController_Thoddy.getSpUserInfoThoddy().getString("UserDescription", "")
                .trim().length() > 0)
            description = AppController_Thoddy.getSpUserInfoThoddy().getString("UserDescription", "");
        else
            description = "";

        txtDescription.setText(description);
        edtDescription.setText(description);

        // The stored value must be a decimal integer; anything else throws NumberFormatException,
        // which ends this method early and is caught by the caller.
        gender = Integer.valueOf(AppController_Thoddy.getSpUserInfoThoddy().getString("UserGender", "0"));
        if (AppUtils.showLogs)
            Log.v(TAG, "UserGender " + AppController_Thoddy.getSpUserInfoThoddy().getString("UserGender", ""));

        if (gender == 1)
            groupGender.check(R.id.radioMale);
        else if (gender == 2)
            groupGender.check(R.id.radioFemale);


        birthday = AppController_Thoddy.getSpUserInfoThoddy().getString("UserBirthday", "");

        // The literal string "null" in UserBirthday, or no stored birthday at all, is replaced by
        // "1979-01-01", which later shows as "January 01, 1979".
        if (birthday.equals("null") || birthday.equals(""))
            birthday = "1979-01-01";

        // SimpleDateFormat is lenient by default, so an out-of-range field rolls over instead of
        // failing; for example month 13 of one year parses as January of the next.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            myDate_fb = dateFormat.parse(birthday);
            Log.v(TAG, "myDate  " + myDate_fb);
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG) {
                e.printStackTrace();
            }
        }
        // Full month name, two-digit day and four-digit year, in the device's default locale; the
        // same text is shown and later sent as "birthday".
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyyy");

        str_birth = dateFormatter.format(myDate_fb);

        if (AppUtils.showLogs)
            Log.v(TAG, "strDate  " + str_birth);

        txtDate.setText(str_birth);

    }

    /**
     * Call WebService api for save user profile data
     */
    private void saveProfileData() {
        // A save needs either a newly cropped photo (imagePath set) or any drawable already in the
        // photo view; otherwise no request is made and the user is asked to add a photo.
        if (!imagePath.equals("") || imgUserPic.getDrawable() != null) {
            try {
                // onPreExecute and onPostExecute run on the UI thread and doInBackground on a
                // worker thread; the worker reads and writes activity fields directly.
                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected void onPreExecute() {
                        try {
                            if (AppUtils.showLogs)
                                Log.v(TAG, "onPreExecute");

                            // The dialog is reused if one already exists; onPostExecute sets it
                            // back to null after dismissing it, so the next save creates a fresh
                            // one. It cannot be cancelled, so it blocks input until the request
                            // ends.
                            if (progressDialog != null) {
                                if (AppUtils.showLogs)
                                    Log.v(TAG, "onPreExecute1");

                                if (!progressDialog.isShowing())
                                    progressDialog.show();

                            } else {
                                if (AppUtils.showLogs)
                                    Log.v(TAG, "onPreExecute2");

                                progressDialog = new ProgressDialog(ProfileActivity.this);
                                progressDialog.setMessage(getResources().getString(
                                        R.string.txt_please_wait));
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                if (!progressDialog.isShowing()) {
                                    if (AppUtils.showLogs)
                                        Log.v(TAG, "onPreExecute3");

                                    progressDialog.show();
                                }
                            }
                        } catch (Exception e) {
                            if (AppController_Thoddy.DEBUG) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    protected String doInBackground(Void... arg0) {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "doInBackground");

                        // Stays empty only if the server sends no body; an exception returns null
                        // instead, and onPostExecute treats the two cases differently.
                        String response = "";
                        try {

                            if (AppUtils.showLogs)
                                Log.v(TAG, "doInBackground1");

                            JSONObject jsonObject = new JSONObject();

                            // An empty description is sent as a single space; the field itself is
                            // changed, so later reads also see " ".
                            if ("".equals(description)) {
                                description = " ";
                            }

                            // After showProfileData has run, birthday is never null because of the
                            // default date, so this applies only if showProfileData stopped before
                            // assigning it. str_birth is then set to today's date minus 20 years
                            // in the display format.
                            if (birthday == null) {
                                SimpleDateFormat df = new SimpleDateFormat("MMMM dd, yyyy");
                                Calendar cal = Calendar.getInstance();
                                cal.add(Calendar.YEAR, -20);
                                str_birth = df.format(cal.getTime());
                            }

                            // On a fresh object each accumulate acts like put. gender goes out as
                            // a number, while birthday goes out in the display form "MMMM dd,
                            // yyyy", whose month name depends on the device locale.
                            jsonObject.accumulate("name", name);
                            jsonObject.accumulate("gender", gender);
                            jsonObject.accumulate("birthday", ""
                                    + str_birth);
                            jsonObject.accumulate("description", ""
                                    + description);

                            // A new client is created for each save and shut down in the finally
                            // block once the response has been read.
                            HttpClient client = new DefaultHttpClient();

                            HttpPost request = new HttpPost(getResources()
                                    .getString(R.string.Api_Url)
                                    + "profile/save");

                            if (AppUtils.showLogs)
                                Log.v(TAG, "doInBackground3");

                            if (AppUtils.showLogs)
                                Log.v(TAG, "ImagePath" + imagePath);


                            // img_data carries either the boolean false (no new photo) or the
                            // Base64 text of data_array, so the server must accept both types for
                            // this key.
                            if (imagePath.equals("")) {
                                jsonObject.accumulate("img_data", false);

                            } else {
                                String ba1 = Base64.encodeToString(data_array, Base64.DEFAULT);
                                if (AppUtils.showLogs)
                                    Log.v(TAG, "Base64.encoded string " + ba1);

                                jsonObject.accumulate("img_data", "" + ba1);
                            }

                            request.setHeader("Accept", "application/json");
                            request.setHeader("Content-Type", "application/json");

                            if (AppUtils.showLogs)
                                Log.v(TAG, "UserId   "
                                        + AppController_Thoddy.getSpUserInfoThoddy().getString(
                                        "UserId",
                                        ""));

                            // The header is "Basic " + Base64("UserId:Usertoken"). NO_WRAP keeps
                            // the encoded value on a single line, as a header value needs. The
                            // image above uses Base64.DEFAULT, which inserts line breaks inside
                            // the JSON string.
                            String base64EncodedCredentials = "Basic "
                                    + Base64.encodeToString(
                                    (AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", "")
                                            + ":"
                                            + AppController_Thoddy.getSpUserInfoThoddy().getString(
                                            "Usertoken", "")).getBytes(),
                                    Base64.NO_WRAP);

                            request.setHeader("Authorization", base64EncodedCredentials);

                            // The JSON body is encoded as UTF-8, matching the Content-Type header
                            // set above.
                            StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
                            request.setEntity(se);

                            if (AppUtils.showLogs)
                                Log.v(TAG,
                                        " Request is : " + jsonObject.toString(4));

                            // The body is read whatever the HTTP status is; only the JSON "status"
                            // field checked in onPostExecute decides success.
                            HttpResponse httpResponse = client.execute(request);

                            BufferedReader in = new BufferedReader(new InputStreamReader(
                                    httpResponse.getEntity().getContent()));

                            StringBuffer sb = new StringBuffer("");
                            String line = "";
                            // A line separator is added after each line, so any non-empty body
                            // ends with one; only a body with no lines at all stays "", and that
                            // empty result leads to logout.
                            String NL = System.getProperty("line.separator");
                            // A failed read still closes the reader and shuts the client down.
                            try {
                                while ((line = in.readLine()) != null) {
                                    sb.append(line + NL);
                                }
                            } finally {
                                in.close();
                                client.getConnectionManager().shutdown();
                            }
                            response = sb.toString();
                            if (AppUtils.showLogs)
                                Log.v(TAG, getResources().getString(
                                        R.string.Api_Url)
                                        + "profile/save result..... " + response);

                        } catch (Exception ex) {
                            if (AppUtils.showLogs)
                                Log.v(TAG,
                                        "executeEditProfileRRequest response get Exception!!");
                            // null tells onPostExecute that the request failed, not the session.
                            return null;
                        }

                        return response;
                    }

                    @Override
                    protected void onPostExecute(String response) {
                        try {

                            // Code for delete captured or cropped image
                            // when complete api calling and set image from cache
                            // or download again.
                            if (imagePath.length() > 2) {
                                File f = new File(fileUri
                                        .getPath());
                                if (f.exists()) {
                                    f.delete();
                                }

                                // Clears memory cache
                                AppController_Thoddy.getImageLoader().clearMemoryCache();

                                // Clears disk cache
                                AppController_Thoddy.getImageLoader().clearDiskCache();

                                // Clears disc cache (older alias)
                                AppController_Thoddy.getImageLoader().clearDiscCache();

                                AppController_Thoddy.getImageLoader().displayImage(getResources().getString(R.string.profile_pic_Api_Url)
                                        + AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", "")
                                        + ".jpg", imgUserPic, AppController_Thoddy.getImageLoaderOptionsProfilePic());

                            }

                            // The dialog is dismissed before any alert or screen change, so no
                            // result path leaves it showing.
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }


                            // null means the request threw (network or parse failure on the
                            // worker); an empty string means the server answered with no body.
                            if (response == null) {
                                AppUtils.alertDialog(ProfileActivity.this,
                                        getResources().getString(R.string.txt_networkAlert));
                            } else if (!response.equals("")) {
                                // Moves the cursor to the end of both edit fields.
                                edtDescription.setSelection(edtDescription.getText().length());
                                edtName.setSelection(edtName.getText().length());

                                // A body that is not valid JSON, or lacks "status", throws; the
                                // exception is caught below and no message is shown.
                                JSONObject jsnObject = new JSONObject(response);
                                // Success is the text "1000" in "status". The six profile keys are
                                // then overwritten from the server's "me" object; if any key is
                                // missing, getString throws before commit, so nothing is stored.
                                if (jsnObject.getString("status").equalsIgnoreCase("1000")) {

                                    if (AppUtils.showLogs)
                                        Log.v(TAG,
                                                "executeEditProfileRRequest executed...Successfully...");

                                    /*
                                     * Save infromation of user in sharedprefences
									 */
                                    AppController_Thoddy.getSpUserInfoThoddy().edit()
                                            .putString("UserId",
                                                    jsnObject.getJSONObject("me").getString("id"))
                                            .putString("UserName",
                                                    jsnObject.getJSONObject("me").getString("name"))
                                            .putString("UserGender",
                                                    jsnObject.getJSONObject("me").getString("gender"))
                                            .putString("UserAge",
                                                    jsnObject.getJSONObject("me").getString("age"))
                                            .putString("UserBirthday",
                                                    jsnObject.getJSONObject("me").getString("birthday"))
                                            .putString("UserDescription",
                                                    jsnObject.getJSONObject("me").getString("description"))
                                            .commit();


                                    // A first-time user goes on to CheckInActivity and this screen
                                    // closes; otherwise showProfileData redraws from the values
                                    // just stored.
                                    if (newuser) {
                                        Intent intent = new Intent(ProfileActivity.this, CheckInActivity.class);
                                        startActivity(intent);

                                        finish();
                                    } else {
                                        showProfileData();
                                    }
                                } else {

                                    if (AppUtils.showLogs)
                                        Log.v(TAG,
                                                "executeEditProfileRRequest response get Failed!!");
                                    // Used when the failure response has no "message" key.
                                    String msg = "Error occurred.";

                                    if (jsnObject.has("message")) {
                                        msg = jsnObject.getString("message");
                                    }

                                    AppUtils.alertDialog(ProfileActivity.this,
                                            msg);
                                }
                            } else {
                                // An empty response logs the user out; a failed request returns
                                // null and is reported above instead.
                                AppUtils.logout(ProfileActivity.this);

                            }

                        } catch (Exception e) {
                            if (AppController_Thoddy.DEBUG) {
                                e.printStackTrace();
                            }
                        }
                    }

                }.execute(null, null, null);
            } catch (Exception e) {
                if (AppController_Thoddy.DEBUG) {
                    e.printStackTrace();
                }
            }
        } else {
            // Shown when there is no newly cropped photo and the photo view holds no drawable.
            AppUtils.alertDialog(this, "Please add a profile photo to continue.",
                    "Profile Photo");
        }
    }

    /**
     * Show custom pop up to select image form camera or gallery
     */
    private void dialogforGallery() {
        // Errors while building or showing the dialog are swallowed and printed only in DEBUG
        // builds.
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,
                    R.style.CustomDialogTheme);
            CharSequence[] items = {getResources().getString(R.string.btn_camera),
                    getResources().getString(R.string.btn_gallery)};

            // Setting Title
            alertDialog.setTitle(R.string.txt_gallery_title);
            alertDialog.setNegativeButton(R.string.action_cancel, null);
            // Tapping an item only records it in selected; nothing happens until the positive
            // button is pressed.
            alertDialog.setSingleChoiceItems(items, selected,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (which == 0)
                                selected = 0;
                            else
                                selected = 1;
                        }
                    });
            alertDialog.setPositiveButton(R.string.action_choose,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // For the camera, hardware support is checked before the permission.
                            // If the permission is missing, it is requested and
                            // onRequestPermissionsResult calls captureCameraImage once it is
                            // granted.
                            if (selected == 0) {
                                if (!AppUtils.checkDeviceSupportCamera(ProfileActivity.this)) {
                                    AppUtils.alertDialog(
                                                    ProfileActivity.this,
                                            getResources().getString(
                                                    R.string.error_camera));
                                } else if (!MarshMallowPermissions.checkPermissionForCamera(ProfileActivity.this)) {
                                    MarshMallowPermissions.requestPermissionForCamera(ProfileActivity.this);
                                } else {
                                    captureCameraImage();
                                }


                            } else if (!MarshMallowPermissions.checkPermissionForStorage(ProfileActivity.this)) {
                                MarshMallowPermissions.requestPermissionForStorage(ProfileActivity.this);
                            } else {
                                // ACTION_PICK on external images is wrapped in a chooser; the
                                // picked item comes back under GALLERY_CAPTURE_IMAGE_REQUEST_CODE.
                                startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                                        "Choose Profile Photo"),
                                        GALLERY_CAPTURE_IMAGE_REQUEST_CODE);
                            }

                        }
                    });
            alertDialog.show();
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Open the camera screen to Get image from Camera these result returned in
     * onActivityResult with CAMERA_CAPTURE_IMAGE_REQUEST_CODE indicate that returned
     * data is camera image data. fileUri is a global variable and which will
     * use in onActivityResult
     */
    public void captureCameraImage() {
        try {
            // fileUri must be set before launch: the camera writes to EXTRA_OUTPUT, and
            // onActivityResult crops from fileUri.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Create a file to save the image
            fileUri = AppUtils.getOutputMediaFileUri(MEDIA_TYPE_IMAGE, "AddCar_PitStop_Activity");

            // set the image file name
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

            // Extra "return-data" asks for image data in the result as well; the result handler
            // here reads only the file at fileUri.
            intent.putExtra("return-data", true);

            if (AppUtils.showLogs)
                Log.v("ProfileActivity ", "captureimage...." + fileUri
                        + "");

            // start the image capture Intent
            startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);

        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Each case repeats the action that could not start in dialogforGallery; a denial or an
        // empty result array does nothing.
        switch (requestCode) {
            // storage permission request
            case MarshMallowPermissions.STORAGE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, open the gallery picker
                    startActivityForResult(
                            Intent.createChooser(
                                    new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                                    "Choose Profile Photo"), GALLERY_CAPTURE_IMAGE_REQUEST_CODE);

                }
                break;
            }
            // camera permission request
            case MarshMallowPermissions.CAMERA_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The camera hardware check is not repeated here; it already passed before the
                    // permission was requested.
                    captureCameraImage();
                }
            }
        }
    }

    /**
     * this function calls after call captureCameraImage function for camera and
     * giving crop functionality once user select image from gallery or camera.
     */
    private void performCrop(Uri picUri) {
        try {
            String path = picUri.toString().replaceAll("file://", "");

            Log.e(TAG, "path   " + path);
            Log.e(TAG, "fileUri   " + fileUri);
            try {

                // aspectX and aspectY of 400 ask for a square crop. The crop is written to
                // fileUri, and the result returns as CROP_FROM_CAMERA. In the camera flow fileUri
                // is the captured file itself; in the gallery flow it is a new file.
                Intent intent = new Intent(this, CropImage.class);
                intent.putExtra("image-path", path);
                intent.putExtra("scale", true);
                intent.putExtra("aspectX", 400);
                intent.putExtra("aspectY", 400);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                startActivityForResult(intent, CROP_FROM_CAMERA);

            }
            // respond to users whose devices do not support
            // the crop action
            catch (Exception anfe) {
                // display an error message
                String errorMessage = "Your device doesn't support the crop action!";
                Toast toast = Toast.makeText(this, errorMessage,
                        Toast.LENGTH_SHORT);
                toast.show();

                if (AppController_Thoddy.DEBUG) {
                    anfe.printStackTrace();
                }
            }
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG) {
                e.printStackTrace();
            }
        }

    }

    /**
     * calls when user select image from gallery or from camera
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture does nothing, and the captured file at fileUri is left as it is.
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {

            // if the result is capturing Image
            if (resultCode == RESULT_OK) {

                try {

                    performCrop(fileUri);
                    if (AppUtils.showLogs)
                        Log.v("fileUri.getPath()", fileUri.getPath() + "");

                } catch (Exception e) {
                    if (AppController_Thoddy.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == CROP_FROM_CAMERA) {
            try {
                // The result code is not checked; a null data intent throws and is caught below,
                // and a missing "image-path" skips the whole step.
                String path = data.getStringExtra("image-path");
                if (path != null) {
                    // The bitmap is decoded from fileUri, the crop output; compressing it and
                    // setting imagePath makes the next save send the photo.
                    Bitmap bitmap = BitmapFactory.decodeFile(fileUri
                            .getPath());
                    data_array = AppUtils.compressByteImage(bitmap);
                    imagePath = fileUri.getPath();
                    // With the network up, fileUri is switched to the path reported by CropImage
                    // and the profile is saved right away. That save uses the name, gender and
                    // description last loaded or saved, not unsaved text in the edit fields.
                    if (AppUtils.isNetworkAvailable(ProfileActivity.this)) {

                        File file = new File(path);
                        fileUri = Uri.fromFile(file);
                        Log.v(TAG, "fileUri new  " + fileUri);

                        saveProfileData();
                    } else {
                        AppUtils.alertDialog(this,
                                getResources().getString(R.string.txt_networkAlert));
                    }

                    // The cropped bitmap is shown at once, whether or not a save was started.
                    imgUserPic.setImageBitmap(bitmap);

                }
            } catch (Exception e) {
                if (AppController_Thoddy.DEBUG) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == GALLERY_CAPTURE_IMAGE_REQUEST_CODE
                && resultCode == RESULT_OK && data != null) {
            try {

                // The picked content URI is turned into a file path by AppUtils; if no path comes
                // back, new File throws and the catch below ends the step.
                fileUri = data.getData();

                String realPath = AppUtils.getRealPathFromUri(ProfileActivity.this, fileUri);

                if (AppUtils.showLogs)
                    Log.v(TAG, "string real path " + realPath);


                File file = new File(realPath);

                if (AppUtils.showLogs)
                    Log.v(TAG, "file  " + file);


                // The crop goes to a new file, so the picked picture is neither overwritten nor deleted.
                fileUri = AppUtils.getOutputMediaFileUri(MEDIA_TYPE_IMAGE, TAG);
                if (AppUtils.showLogs)
                    Log.v(TAG, "Uri.fromFile(file)  " + Uri.fromFile(file));

                performCrop(Uri.fromFile(file));

            } catch (Exception e) {
                if (AppController_Thoddy.DEBUG) {
                    e.printStackTrace();
                }
            }
        }

    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Home starts CheckInActivity and closes this screen. Settings opens on top and leaves
        // this screen on the back stack.
        if (id == R.id.nav_home) {
            // home
            Intent intent = new Intent(this, CheckInActivity.class);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_profile) {
            // already on the profile screen
        } else if (id == R.id.nav_settings) {
            //  settings
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_logout) {
            // logout

            new AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to logout?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Logs out and finishes this screen only after the user confirms.
                            AppUtils.logout(ProfileActivity.this);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        }

        // Runs for every item, including logout before its confirmation is answered; returning
        // true marks the item as selected.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // java.sql.Date.valueOf needs birthday in "yyyy-MM-dd" form and throws
            // IllegalArgumentException otherwise. getYear counts from 1900, so 1900 is added back;
            // getMonth is zero-based, matching the picker, so month "06" gives 5.
            case R.id.btnDate:
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        this,
                        java.sql.Date.valueOf(birthday).getYear() + 1900,
                        java.sql.Date.valueOf(birthday).getMonth(),
                        java.sql.Date.valueOf(birthday).getDate()
                );

                // The picker vibrates on selection and closes itself if the activity pauses.
                dpd.vibrate(true);
                dpd.dismissOnPause(true);
                dpd.setAccentColor(getResources().getColor(R.color.colorPrimary));
                dpd.setTitle("Your Birthday");
                dpd.show(getFragmentManager(), "Datepickerdialog");

                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Age is the difference in calendar years only, ignoring month and day, so a year exactly
        // 18 back is accepted even if that birthday has not come yet this year.
        Calendar current = Calendar.getInstance();
        int age = current.get(Calendar.YEAR) - year;

        // Only ages 18 to 99 are accepted; a rejected pick shows an alert and leaves birthday and
        // str_birth unchanged.
        if (age > 17 && age < 100) {
            // monthOfYear is zero-based, so 1 is added and both parts are zero-padded; for example
            // monthOfYear 2 and day 7 give "-03-07".
            birthday = year + String.format("-%02d-", (monthOfYear + 1)) + String.format("%02d", dayOfMonth);
            // The day is not padded here, so day 7 shows as "7", unlike the "dd" used in
            // showProfileData. The new value reaches the server only on the next save.
            str_birth = getMonth(monthOfYear) + " "
                    + dayOfMonth + ", " + year;
            txtDate.setText(str_birth);
        } else if (age <= 17) {
            AppUtils.alertDialog(this, "You must be over 18 to use this app.");
        } else {
            AppUtils.alertDialog(this, "Please select your correct birthday to use this app.");
        }
    }

    /**
     * Every finish, whether from dialogs, navigation or a completed save, plays the same slide
     * transition used on entry.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * month is zero-based; 0 gives the first month's full name in the default locale.
     */
    public String getMonth(int month) {
        return new DateFormatSymbols().getMonths()[month];
    }
}
