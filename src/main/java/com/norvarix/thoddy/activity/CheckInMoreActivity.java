/*
 * Lists the nearby places held in AppController_Thoddy.checkInList, filters them by a typed
 * keyword, and checks the user in to the tapped place, first asking for a password when the place
 * is protected. The list comes from the shared cache when it has entries; otherwise it is fetched
 * through Mixle, and a swipe refresh always refetches it. A check-in posts to the web service. A
 * success result fills AppController_Thoddy.thoughtsList and starts ThoughtsActivity with ad
 * extras. A banner ad is fetched when the activity is created, and its views and clicks are
 * reported in separate background posts.
 */
package com.norvarix.thoddy.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.adapter.ViewAdapterPlace;
import com.norvarix.thoddy.listener.RecyclerItemClickListener;
import com.norvarix.thoddy.listitems.RowItemsPlace;
import com.norvarix.thoddy.models.Place;
import com.norvarix.thoddy.service.ApiResponse;
import com.norvarix.thoddy.service.Mixle;
import com.norvarix.thoddy.utils.AppUtils;
import com.quickblox.core.helper.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInMoreActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static, so the value outlives this activity; onCreate sets it to 1 when the cached place
     * list is reused instead of fetched.
     */
    public static int trycount = 0;

    String TAG = "CheckInMoreActivity";

    /**
     * Shared by the list load and the check-in task. Every path that dismisses it also sets it to
     * null, so null means the next caller must build a new dialog, while a hidden one is shown
     * again.
     */
    ProgressDialog progressDialog;
    RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private Context mContext;
    ActionBar actionBar;
    LinearLayout noInternet_Layout;
    EditText edtSearch;

    ImageView imageView_ad;
    LinearLayout ad_layout;
    /**
     * adId, image and link come from the banner response and are read by the banner click
     * listener; getThoughtsListResult overwrites them with the thought ad just before leaving the
     * screen.
     */
    String adId;
    String image;
    String link;

    /**
     * Rows built by the latest getData call. Each getData call is followed by setting a new
     * adapter, so these rows match what is on screen, and the item click listener depends on that
     * to map a tapped row back to the global list.
     */
    ArrayList<RowItemsPlace> placeItems;

    ViewAdapterPlace adapterPlace;

    /**
     * True while the password dialog is up; confirm, cancel and dismiss all clear it.
     */
    boolean pwDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in_more);

        mContext = CheckInMoreActivity.this;

        // The same slide animation is applied again in finish(), so entering and leaving look
        // alike.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        imageView_ad = (ImageView) findViewById(R.id.imageView_ad);
        ad_layout = (LinearLayout) findViewById(R.id.ad_layout);
        // The banner stays hidden until setAdFromResult has a valid ad, so the click listener
        // below can't fire while link is still null.
        ad_layout.setVisibility(View.GONE);

        imageView_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the ad link in whatever app handles the URI and reports a "click" for the
                // current adId before leaving.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(link));
                sendStat("click", adId);
                startActivity(i);
            }
        });
        // Runs in the background and only makes the banner visible if the server answers with
        // status 1000.
        getAd();


        edtSearch = (EditText) findViewById(R.id.edtSearch);

        // Each keystroke rebuilds the rows and the adapter from the full global list, so filtering
        // never narrows an already filtered result; deleting characters widens the match again.
        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    // An empty query takes the else branch, which passes "" and so lists every
                    // place.
                    adapterPlace = new ViewAdapterPlace(CheckInMoreActivity.this, getData(s.toString()));
                } else
                    adapterPlace = new ViewAdapterPlace(CheckInMoreActivity.this, getData(""));
                recyclerView.setAdapter(adapterPlace);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The text watcher above refers to recyclerView, which is assigned here; that works
        // because text can only change after onCreate has returned.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerMore);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // position passed could be filtered list so find actual position in AppController list
                int pos = 0;
                // Scans the global list until the index equals the row's stored pos, which getData
                // set to the place's index. Example: the filter "cafe" yields rows with pos 2 and
                // 5; tapping row 1 stops the scan at pos 5.
                while (pos < AppController_Thoddy.checkInList.size() && pos != placeItems.get(position).getPos()) {
                    pos++;
                }
                // The chosen place is stored globally, and executeCheckin reads its id and
                // protection flag from there.
                AppController_Thoddy.place = AppController_Thoddy.checkInList.get(pos);
                if(AppController_Thoddy.place.isProtected()){
                    showPasswordDialog("");
                }else{
                    executeCheckin(null);
                }


            }
        }));

        noInternet_Layout = (LinearLayout) findViewById(R.id.noInternet_Layout);
        // Only an online start uses the cached list or fetches a new one; offline, the no-internet
        // layout is shown and nothing is loaded.
        if (AppUtils.isNetworkAvailable(this)) {
            if (AppController_Thoddy.checkInList.size() > 0){
                // A non-empty cache is shown at once without a network call; an empty cache
                // triggers a fetch with the blocking progress dialog.
                trycount = 1;
                setAdapterCheckIn();
            }
            else {

                executeCheckInList(false);

            }
        } else {
            showNoInternetLayout();
        }
        // Sets an unfiltered adapter in every case, so placeItems holds valid rows before the
        // first tap, even when the fetch is still pending or the device is offline.
        adapterPlace = new ViewAdapterPlace(this, getData(""));
        recyclerView.setAdapter(adapterPlace);

    }

    /**
     * msg is shown in place of the default prompt; an empty msg falls back to the resource text,
     * and the 6010 check-in result passes an incorrect-password text.
     */
    private void showPasswordDialog(String msg) {
        pwDialog = true;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        alertDialog.setTitle(R.string.checkin_passowrd);
        if(StringUtils.isEmpty(msg)){
            alertDialog.setMessage(R.string.checkin_passowrd_message);
        }else{
            alertDialog.setMessage(msg);
        }
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pwDialog = false;
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pwDialog = false;
            }
        });

        // The password field is built in code and wrapped in a padded vertical layout so it sits
        // inset inside the dialog body.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        final EditText input = new EditText(this);
        input.setSingleLine();
        input.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // Masks the typed characters.
        input.setTransformationMethod(new PasswordTransformationMethod());
        input.setPadding(0, 20, 0, 30);
        input.setLayoutParams(params);
        layout.addView(input);
        layout.setPadding(60, 20, 60, 0);
        alertDialog.setView(layout);
        alertDialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                pwDialog = false;
                if(input.getText().toString().trim().length() > 0) {
                    // The untrimmed text is sent as the passkey; trimming is only used to decide
                    // whether anything was typed.
                    executeCheckin(input.getText().toString());
                }else{
                    input.setError("Please enter password");
                    input.requestFocus();
                }
            }
        });
        alertDialog.setNegativeButton(R.string.action_cancel, null);
        final AlertDialog dialog = alertDialog.create();

        // Buttons exist only once the dialog is shown, so Confirm is disabled here in onShow
        // rather than before show().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setEnabled(false);
            }
        });
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Confirm is enabled only while the trimmed input is non-empty, so a passkey of
                // spaces alone can't be submitted.
                if(input.getText().toString().trim().length() > 0){
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }else{
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Asks for the soft keyboard to open with the dialog so the password can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Dismisses and drops any progress dialog before revealing the no-internet layout; a failure
     * is only printed in debug builds.
     */
    private void showNoInternetLayout() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            noInternet_Layout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * refresh is true when called from the swipe gesture, whose own spinner shows the progress, so
     * the blocking dialog is only used for the first load.
     */
    private void executeCheckInList(final Boolean refresh) {
        if(!refresh) {
            try {
                if (progressDialog != null) {
                    if (!progressDialog.isShowing())
                        progressDialog.show();
                } else {
                    progressDialog = new ProgressDialog(CheckInMoreActivity.this);
                    progressDialog.setMessage(getResources().getString(R.string.txt_please_wait));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            } catch (Exception e) {
                if (AppController_Thoddy.DEBUG)
                    e.printStackTrace();
            }
        }

        // The query uses the coordinates stored globally in AppController_Thoddy; the callback
        // replaces the shared cache, which other screens also read.
        Mixle.getInstance(this).getNearbyPlaces(AppController_Thoddy.latitude, AppController_Thoddy.longitude, new ApiResponse<ArrayList<Place>>() {
            @Override
            public void done(boolean status, ArrayList<Place> places) {
                if(status) {
                    // The cache is cleared only on success, so a failed request leaves the
                    // previous places in place.
                    AppController_Thoddy.checkInList.clear();
                    if(places.size() == 0){
                        Toast.makeText(mContext, "No nearby locations found.", Toast.LENGTH_LONG).show();
                    }else{
                        AppController_Thoddy.checkInList.addAll(places);
                    }
                    // Marks the global list as loaded even when no places came back.
                    AppController_Thoddy.checked = true;
                    // With an empty list this shows the no-items layout, which dismisses the
                    // progress dialog and sets it to null.
                    setAdapterCheckIn();
                    if(refresh) {
                        swipeLayout.setRefreshing(false);
                    }else{
                        // hide keeps the dialog object, so executeCheckin's onPreExecute can show
                        // the same instance again. An empty list has already dismissed and
                        // dropped it.
                        if (progressDialog != null) progressDialog.hide();
                    }
                }else{
                    // On failure the old list and adapter stay on screen; only the progress
                    // indicator is stopped.
                    Toast.makeText(mContext, "Error retrieving nearby locations.", Toast.LENGTH_LONG).show();
                    if (refresh) swipeLayout.setRefreshing(false); else progressDialog.hide();
                }
            }
        });

    }

    /**
     * Always rebuilds the adapter unfiltered, so a refresh shows every place even if a search text
     * is still typed.
     */
    private void setAdapterCheckIn() {
        try{
            if(AppController_Thoddy.checkInList.size() > 0) {
                noInternet_Layout.setVisibility(View.GONE);

                adapterPlace = new ViewAdapterPlace(this, getData(""));
                recyclerView.setAdapter(adapterPlace);
            } else
                showNoItemsLayout();
        }catch (Exception e){
            if(AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * Reuses the no-internet layout for an empty result, changing only its title text.
     */
    private void showNoItemsLayout() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            noInternet_Layout.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.error_title)).setText(getResources().getString(R.string.noCheckInFound));
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * Matching is a case-insensitive substring test done by upper-casing both sides, and an empty
     * keyword matches every place. It replaces the placeItems field as a side effect, which the
     * item click listener relies on.
     */
    public ArrayList<RowItemsPlace> getData(String keyword) {
        placeItems = new ArrayList<>();
        for (int i = 0; i < AppController_Thoddy.checkInList.size(); i++)
        {
            String name = AppController_Thoddy.checkInList.get(i).getName();
            if(keyword.contentEquals("") || (name.toUpperCase().contains(keyword.toUpperCase()))) {

                RowItemsPlace items = new RowItemsPlace();
                items.setStr1(name);
                // Only the vicinity text before the first comma is shown, for example "12 Main St,
                // Springfield" becomes "12 Main St"; a vicinity without a comma is shown whole.
                items.setStr2(AppController_Thoddy.checkInList.get(i).getVicinity().split(",")[0]);
                items.setStr3(AppController_Thoddy.checkInList.get(i).getIcon());
                // Stores the index in the global list so a row can be traced back after filtering.
                items.setPos(i);
                placeItems.add(items);

            }
        }

        return placeItems;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clears the title so the search field takes its place, then focuses it and opens the
        // keyboard.
        if (id == R.id.action_search) {
            if (actionBar != null)
                actionBar.setTitle("");
            edtSearch.setVisibility(View.VISIBLE);
            edtSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtSearch, InputMethodManager.SHOW_IMPLICIT);
            return true;
        } else if (id == android.R.id.home) {
            // Home first closes an open search field, and only a second press leaves for
            // CheckInActivity. The title returns only if the query is empty; hiding the field
            // doesn't clear the filter, so a filtered list stays on screen.
            if (edtSearch.getVisibility() == View.VISIBLE) {
                if (actionBar != null && edtSearch.getText().toString().contentEquals("")) {
                    actionBar.setTitle(R.string.title_activity_checkin);
                }
                edtSearch.setVisibility(View.GONE);
            } else {
                startActivity(new Intent(CheckInMoreActivity.this, CheckInActivity.class));
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // Back follows the same two steps as the home button: close the search field first, then
        // return to CheckInActivity instead of the default back stack.
        if (edtSearch.getVisibility() == View.VISIBLE) {
            if (actionBar != null && edtSearch.getText().toString().contentEquals("")) {
                actionBar.setTitle(R.string.title_activity_checkin);
            }
            edtSearch.setVisibility(View.GONE);
        } else {
            startActivity(new Intent(CheckInMoreActivity.this, CheckInActivity.class));
            finish();
        }

    }
    /**
     * Every finish, including those after a check-in or an error dialog, plays the slide
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
    /**
     * Posts an empty JSON object to the ad locations endpoint. Any exception is swallowed and ""
     * is returned, which setAdFromResult fails to parse, so the banner simply stays hidden.
     */
    private void getAd() {
        try {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... p) {
                    String resultData = "";
                    try {
                        JSONObject jsonObject = new JSONObject();
                        resultData = AppUtils.callWebServicePostWithToken(jsonObject.toString(), getResources().getString(R.string.Api_Url)
                                + "advertisement/locations", TAG
                        );

                    } catch (Exception ignored) {
                    }
                    return resultData;
                }

                @Override
                protected void onPostExecute(String resultData) {

                    setAdFromResult(resultData);
                }
            }.execute((Void) null, null, null);

        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }
    /**
     * Only status 1000 fills the ad fields, loads the image, shows the banner and reports a
     * "view"; any other status or a JSON error leaves everything unchanged.
     */
    private void setAdFromResult(String resultData) {
        if (resultData != null) {
            try {

                JSONObject data = new JSONObject(resultData);
                if (data.getInt("status") == 1000) {
                    JSONObject ad = data.getJSONObject("ad");
                    adId = ad.getString("id");
                    link = ad.getString("link");
                    image = ad.getString("image");
                    AppController_Thoddy.getImageLoader().displayImage(image, imageView_ad, AppController_Thoddy.getImageLoaderOptionsProfileCoverPic());
                    ad_layout.setVisibility(View.VISIBLE);
                    sendStat("view", adId);

                }
            } catch (JSONException e) {
                if (AppController_Thoddy.DEBUG)
                    e.printStackTrace();
            }
        }
    }

    /**
     * Reports an ad event as id, action and the fixed platform "android". The post runs in the
     * background, and its result and any error are ignored.
     */
    private void sendStat(final String action, final String id)
    {
        try
        {

            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void ...p)
                {
                    String resultData = "";
                    try
                    {
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.accumulate("id", id);
                        jsonObject.accumulate("action", action);
                        jsonObject.accumulate("platform", "android");

                        resultData = AppUtils.callWebServicePostWithToken(jsonObject.toString(), getResources().getString(R.string.Api_Url)
                                + "advertisement/track", TAG
                        );

                    } catch (Exception ignored) {
                    }
                    return resultData;
                }

                @Override
                protected void onPostExecute(String resultData)
                {

                }
            }.execute((Void) null, null, null);

        }
        catch (Exception e)
        {
            if(AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }
    /**
     * Can't be cancelled; OK is the only way out and it returns to CheckInActivity and closes this
     * screen.
     */
    private void dialogForError(String message, String title) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(CheckInMoreActivity.this, R.style.CustomDialogTheme);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    startActivity(new Intent(CheckInMoreActivity.this, CheckInActivity.class));
                    finish();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();

        }
    }

    /**
     * passkey is null for unprotected places and the typed password otherwise; the task reads the
     * chosen place from AppController_Thoddy.place.
     */
    private void executeCheckin(final String passkey) {


        try {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    try {
                        // Shows the hidden dialog kept by executeCheckInList, or builds a new one
                        // if an earlier path dismissed and dropped it.
                        if (progressDialog != null) {
                            if (!progressDialog.isShowing())
                                progressDialog.show();
                        } else {
                            progressDialog = new ProgressDialog(CheckInMoreActivity.this);
                            progressDialog.setMessage(getResources().getString(R.string.txt_please_wait));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    } catch (Exception e) {
                        if (AppController_Thoddy.DEBUG)
                            e.printStackTrace();
                    }
                }

                @Override
                protected String doInBackground(Void... p) {
                    String resultData = "";
                    try {
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.accumulate("place_id", AppController_Thoddy.place.getId());
                        jsonObject.accumulate("latitude", AppController_Thoddy.latitude);
                        jsonObject.accumulate("longitude",AppController_Thoddy.longitude);
                        // The passkey is sent only for a protected place and only when it is
                        // non-empty.
                        if(AppController_Thoddy.place.isProtected() && !StringUtils.isEmpty(passkey)){
                            jsonObject.accumulate("passkey", passkey);
                        }

                        resultData = AppUtils.callWebServicePostWithToken(jsonObject.toString(), getResources().getString(R.string.Api_Url)
                                + "checkin", TAG
                        );
                    } catch (Exception ex) {
                        if (AppController_Thoddy.DEBUG)
                            ex.printStackTrace();
                        // null tells onPostExecute that the request failed, not the session.
                        return null;
                    }
                    return resultData;
                }

                @Override
                protected void onPostExecute(String resultData) {
                    try {

                        // The dialog is dismissed before any branch, so each outcome below starts
                        // with no progress dialog on screen.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // A failed request (null) shows the no-internet layout; an empty response
                        // logs the user out.
                        if (resultData == null) {
                            showNoInternetLayout();
                        } else if (!resultData.equals("")) {
                            JSONObject obj = new JSONObject(resultData);

                            if (obj.has("status")) {
                                // getString also returns a numeric JSON value as text, so the
                                // status parses whether the server sends it as a number or a
                                // string; a response without "status" does nothing.
                                int status = Integer.parseInt(obj.getString("status"));

                                switch (status) {
                                    case 1000:
                                        // Status 1000 carries the thoughts list; parsing it may
                                        // leave this screen for ThoughtsActivity.
                                        getThoughtsListResult(resultData);


                                        break;
                                    case 6010:
                                        // A wrong password reopens the dialog with the error text,
                                        // so the user can retry without tapping the place again.
                                        showPasswordDialog("Incorrect password. Please try again.");
                                        break;
                                    default:
                                        dialogForError("Error checking in. Please try again.", "Error");
                                        break;

                                }

                            }
                        }else{
                            AppUtils.logout(CheckInMoreActivity.this);
                        }

                    } catch (Exception e) {
                        if (AppController_Thoddy.DEBUG)
                            e.printStackTrace();
                    }

                }
            }.execute((Void) null, null, null);
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * The progress dialog here has normally already been dismissed by onPostExecute, so this check
     * usually does nothing. Every thought must have name, id and count, and any missing key ends
     * parsing in the catch below without navigating.
     */
    private void getThoughtsListResult(String resultData)
    {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (AppUtils.showLogs)
                Log.e(TAG,"getThoughtsListResult..resultData.."+resultData);
            JSONObject data = new JSONObject(resultData);
            JSONArray jsonArray = data.getJSONArray("thoughts");
            HashMap<String, String> map;
            // The shared list is cleared before filling, so ThoughtsActivity never sees thoughts
            // left from an earlier check-in.
            AppController_Thoddy.thoughtsList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                map = new HashMap<String, String>();

                map.put("ThoughtName", "" + jsonArray.getJSONObject(i).get("name").toString());
                map.put("ThoughtId", "" + jsonArray.getJSONObject(i).get("id").toString());
                map.put("ThoughtCount", "" + jsonArray.getJSONObject(i).get("count").toString());


                AppController_Thoddy.thoughtsList.add(map);
            }
            if (AppUtils.showLogs)
                Log.e(TAG,"thoughtsList..."+AppController_Thoddy.thoughtsList);

            // With no thoughts the user stays on this screen and nothing is shown.
            if(AppController_Thoddy.thoughtsList.size()>0) {
                noInternet_Layout.setVisibility(View.GONE);

                Intent intent = new Intent(this, ThoughtsActivity.class);
                String image_full,link_full;
                int timeout, adDelay,id;

                // "thoughtad" may be the literal false, which getString turns into "false", and
                // then no thought ad extras are added. The key must exist, because getString
                // throws if it is missing, and the catch below then skips starting
                // ThoughtsActivity.
                if (!(data.getString("thoughtad").trim().equals("false")) && data.getJSONObject("thoughtad")!=null) {
                    JSONObject thoughtad = data.getJSONObject("thoughtad");
                    Log.v(TAG,""+thoughtad);
                    image = thoughtad.getString("image");
                    link = thoughtad.getString("link");
                    adId = thoughtad.getString("id");
                    intent.putExtra("ad_image", image);
                    intent.putExtra("ad_link", link);
                    intent.putExtra("ad_id", adId);

                }

                // Same rule as for "thoughtad": false means no full-screen ad, and a missing key
                // aborts navigation through the catch.
                if(!(data.getString("advertisements").trim().equals("false")) && data.getJSONArray("advertisements")!=null) {
                    JSONArray jsonArray2 = data.getJSONArray("advertisements");

                    // Full-screen ad extras are added only when exactly one advertisement is sent;
                    // zero or several add none. timeout, id and delay arrive as text and are
                    // parsed to ints, so a non-numeric value also aborts navigation.
                    if (jsonArray2.length() == 1) {

                        JSONObject advertisements = jsonArray2.getJSONObject(0);
                        image_full = advertisements.getString("banner");
                        link_full = advertisements.getString("url");
                        timeout = Integer.parseInt(advertisements.getString("timeout"));
                        id = Integer.parseInt(advertisements.getString("id"));
                        adDelay = Integer.parseInt(advertisements.getString("delay"));
                        intent.putExtra("fs_image", image_full);
                        intent.putExtra("fs_link", link_full);
                        intent.putExtra("fs_id", id);
                        intent.putExtra("fs_timeout", timeout);
                        intent.putExtra("fs_adDelay", adDelay);
                    }
                }

                // This screen finishes after starting ThoughtsActivity, so back from there doesn't
                // return to the place list.
                startActivity(intent);
                finish();
            }

        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "Refresh");
        executeCheckInList(true);
    }
}
