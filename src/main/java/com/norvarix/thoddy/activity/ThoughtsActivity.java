/*
 * Shows the thoughts in AppController_Thoddy.thoughtsList, filtered by a search box, and posts a
 * tapped one to thought/set before opening MatchActivity. A floating button opens a dialog whose
 * text is posted to feedback/thought. A banner ad and a delayed full-screen ad come from launch
 * extras or from a checkin response, and ad views and clicks are posted to advertisement/track.
 * The request tasks share the progressDialog field and read responses the same way: null, empty,
 * or JSON whose status "1000" takes the success path. getData rebuilds thoughtItems, which row
 * taps use to map a visible row back to its index in the shared list.
 */
package com.norvarix.thoddy.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.adapter.ViewAdapterThought;
import com.norvarix.thoddy.listener.RecyclerItemClickListener;
import com.norvarix.thoddy.listitems.RowItemsThought;
import com.norvarix.thoddy.models.Thought;
import com.norvarix.thoddy.utils.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the floating button and as the cancel listener for the feedback
 * dialog, so a cancelled dialog can rotate the button back.
 */
public class ThoughtsActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnCancelListener {

    EditText edtSearch;
    LinearLayout noInternet_Layout, ad_layout;
    ProgressDialog progressDialog;
    RecyclerView recyclerView;
    ViewAdapterThought adapterThoughts;
    Animation rotate_forward, rotate_backward;
    DisplayImageOptions options_dialog_image;
    /**
     * Banner ad details, filled either from the launch intent or from a checkin response; the
     * banner click listener and sendStat read them.
     */
    String image, link, adId;
    ImageView imageView_ad;
    ActionBar actionBar;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Rows built by the latest getData call. The row tap handler indexes this list by adapter
     * position, so it stays in step with the attached adapter only because every adapter in this
     * class is built straight from a fresh getData result.
     */
    ArrayList<RowItemsThought> thoughtItems;
    FloatingActionButton fab;
    /**
     * Records which rotation the button shows; animateFAB flips it after each animation so forward
     * and backward runs alternate.
     */
    boolean isFabOpen = false;
    String TAG = "ThoughtsActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thoughts);
        // finish() plays the same pair of animations, so entering and leaving this screen look
        // alike.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        noInternet_Layout = (LinearLayout) findViewById(R.id.noInternet_Layout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerThoughts);
        edtSearch = (EditText) findViewById(R.id.edtSearch);

        imageView_ad = (ImageView) findViewById(R.id.imageView_ad);

        ad_layout = (LinearLayout) findViewById(R.id.ad_layout);
        // Stays hidden until ad data arrives from the intent or from the checkin response.
        ad_layout.setVisibility(View.GONE);

        // Reports the click before leaving for the ad link, so the report goes out even though
        // another app takes the screen.
        imageView_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(link));
                sendStat("click", adId);
                startActivity(i);
            }
        });


        fab.setOnClickListener(this);

        rotate_forward = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_forward);
        rotate_backward = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_backward);

        Intent intent = getIntent();

        // Only the presence of ad_link is checked; ad_image and ad_id are read without their own
        // checks.
        if (intent.hasExtra("ad_link")) {
            link = intent.getStringExtra("ad_link");
            image = intent.getStringExtra("ad_image");
            adId = intent.getStringExtra("ad_id");
            AppController_Thoddy.getImageLoader().displayImage(image, imageView_ad, AppController_Thoddy.getImageLoaderOptionsProfileCoverPic());
            ad_layout.setVisibility(View.VISIBLE);
            // A view is reported as soon as the banner is shown, before the image has finished
            // loading.
            sendStat("view", adId);
        }

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Both branches rebuild the adapter, and an empty keyword makes getData keep every
                // thought, so clearing the box restores the full list.
                if (s.length() > 0) {
                    adapterThoughts = new ViewAdapterThought(ThoughtsActivity.this, getData(s.toString()));
                } else {
                    adapterThoughts = new ViewAdapterThought(ThoughtsActivity.this, getData(""));
                }
                recyclerView.setAdapter(adapterThoughts);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {

                        try {

                            // A Handler created here on the main thread queues the runnable, so
                            // the network check and request start after the touch event has been
                            // handled rather than inside it.
                            Handler handler = new Handler();
                            Runnable runnable = new Runnable() {

                                @Override
                                public void run() {

                                    if (AppUtils.isNetworkAvailable(ThoughtsActivity.this)) {

                                        if (AppUtils.showLogs)
                                            Log.v(TAG, "listView_thoughts.setOnItemClickListener called and go to MatchingScreen_activity");

                                        // Walks up to the row's stored index in the shared list.
                                        // For example, if a filter keeps the thoughts at indexes 2
                                        // and 5 and the second row is tapped, getPos() is 5 and
                                        // the loop stops with pos at 5.
                                        int pos = 0;
                                        for (pos = 0; pos < AppController_Thoddy.thoughtsList.size(); pos++) {
                                            if (pos == thoughtItems.get(position).getPos())
                                                break;
                                        }

                                        // ThoughtId is kept as a string in the shared map, so it
                                        // is parsed back to an int here.
                                        Thought thg = new Thought(Integer.parseInt(AppController_Thoddy.thoughtsList.get(pos).get("ThoughtId")),
                                                AppController_Thoddy.thoughtsList.get(pos).get("ThoughtName"));

                                        executeThoughtsSet(thg);

                                    } else
                                        AppUtils.alertDialog(ThoughtsActivity.this, getResources().getString(R.string.txt_networkAlert));

                                }
                            };
                            handler.post(runnable);

                        } catch (Exception e) {
                            if (AppController_Thoddy.DEBUG)
                                e.printStackTrace();
                        }

                    }
                })
        );


        // Fills the list from whatever the shared list already holds when the screen opens.
        adapterThoughts = new ViewAdapterThought(this, getData(""));
        recyclerView.setAdapter(adapterThoughts);


        String image_full = intent.getStringExtra("fs_image");
        String link_full = intent.getStringExtra("fs_link");
        // A missing fs_timeout, fs_adDelay or fs_id reads as 0; with adDelay 0 the full-screen ad
        // opens as soon as its image loads.
        int id = intent.getIntExtra("fs_id", 0);
        int timeout = intent.getIntExtra("fs_timeout", 0);
        int adDelay = intent.getIntExtra("fs_adDelay", 0);

        // Only when the launch intent holds a full-screen ad.
        if (image_full != null) showFullScreenDialog(timeout, adDelay, image_full, link_full, id);

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the feedback dialog with back or an outside touch skips both buttons, so the
        // button is rotated back here.
        animateFAB();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                // Rotates the button forward; the dialog's positive button, negative button and
                // cancel each rotate it back once.
                animateFAB();
                dialogforFeedback();
                break;
        }
    }


    /**
     * Posts the user id from the saved user info and the typed report to feedback/thought, with
     * the shared progress dialog shown while it runs.
     */
    private void executeFeedBackRequest(final String report) {
        try {

            new AsyncTask<Void, Void, String>() {

                @Override
                protected void onPreExecute() {

                    try {
                        // Reuses the shared dialog if another task left it in place, and only
                        // creates one when the field is null.
                        if (progressDialog != null) {
                            if (!progressDialog.isShowing())
                                progressDialog.show();
                        } else {
                            progressDialog = new ProgressDialog(ThoughtsActivity.this);
                            progressDialog.setMessage(getResources().getString(R.string.txt_please_wait));
                            // The dialog cannot be dismissed by the user, so only onPostExecute or
                            // another task's cleanup removes it.
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            if (!progressDialog.isShowing())
                                progressDialog.show();
                        }
                    } catch (Exception e) {
                        if (AppController_Thoddy.DEBUG)
                            e.printStackTrace();
                    }


                }

                @Override
                protected String doInBackground(Void... params) {


                    String response = "";

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.accumulate("id", AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", ""));
                        // The empty-string prefix turns the report into a String value even if it
                        // is null.
                        jsonObject.accumulate("report", "" + report);

                        response = AppUtils.callWebServicePostWithToken(jsonObject.toString(), ThoughtsActivity.this.getResources().getString(R.string.Api_Url) + "feedback/thought", TAG);

                    } catch (Exception e) {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "executeFeedBackRequest response get Exception!!");
                        // null tells onPostExecute that the request failed, not the session.
                        return null;
                    }


                    return response;
                }

                @Override
                protected void onPostExecute(String resultData) {

                    try {
                        // The field is set to null only when the dialog was showing, so a hidden
                        // dialog is kept for the next task to reuse.
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }

                        if (resultData == null) {
                            AppUtils.alertDialog(ThoughtsActivity.this, getResources().getString(R.string.txt_networkAlert));
                        } else if (!resultData.equals("")) {
                            JSONObject jsonObject = new JSONObject(resultData);
                            String status = jsonObject.getString("status");

                            // Only status "1000" tells the user the feedback was sent; any other
                            // status is just logged, so the user sees no message.
                            if (status.equalsIgnoreCase("1000")) {

                                if (AppUtils.showLogs)
                                    Log.v(TAG, "executeFeedBackRequest executed...Successfully...");

                                AppUtils.alertDialog(ThoughtsActivity.this, "Feedback sent");
                            } else {
                                if (AppUtils.showLogs)
                                    Log.v(TAG, "executeFeedBackRequest response get Failed!!");
                            }
                        } else {
                            // An empty response (the session was refused) logs the user out.
                            AppUtils.logout(ThoughtsActivity.this);
                        }

                    } catch (Exception e) {
                        if (AppController_Thoddy.DEBUG)
                            e.printStackTrace();
                    }


                }

            }.execute(null, null, null);

        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * Posts the current place id and coordinates to checkin and, on status "1000", hands the whole
     * response to getThoughtsListResult to refill the list and read the ads.
     */
    private void executeThoughtsList() {

        try {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected void onPreExecute() {

                    try {
                        if (progressDialog != null) {
                            if (!progressDialog.isShowing()) progressDialog.show();
                        } else {
                            progressDialog = new ProgressDialog(ThoughtsActivity.this);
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
                protected String doInBackground(Void... params) {

                    String resultData = "";

                    try {
                        JSONObject jsonObject = new JSONObject();
                        // AppController_Thoddy.place must already be set; if it is null the
                        // exception is caught below and the task returns null, which shows the
                        // no-internet layout.
                        jsonObject.accumulate("place_id", AppController_Thoddy.place.getId());
                        jsonObject.accumulate("latitude", AppController_Thoddy.latitude);
                        jsonObject.accumulate("longitude", AppController_Thoddy.longitude);

                        resultData = AppUtils.callWebServicePostWithToken(jsonObject.toString(), getResources().getString(R.string.Api_Url)
                                + "checkin", TAG);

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
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }

                        if (resultData == null) {
                            // A failed request shows the no-internet layout rather than a dialog.
                            showNoInternetLayout();
                        } else if (!resultData.equals("")) {
                            JSONObject jsonObject = new JSONObject(resultData);
                            String status = jsonObject.getString("status");

                            if (status.equalsIgnoreCase("1000")) {
                                if (AppUtils.showLogs)
                                    Log.e(TAG, "executeThoughtsList executed...Successfully...");

                                getThoughtsListResult(resultData);

                            } else {
                                // The error dialog's OK button leaves this screen for
                                // CheckInActivity, so another status sends the user back to check
                                // in again.
                                dialogForError("Error checking in. Please try again.", "Error");
                                showNoItemsLayout();
                                if (AppUtils.showLogs)
                                    Log.v(TAG, "executeThoughtsList response get Failed!!");
                            }
                        } else {
                            // An empty response (the session was refused) logs the user out.
                            AppUtils.logout(ThoughtsActivity.this);
                        }
                    } catch (Exception e) {
                        if (AppController_Thoddy.DEBUG)
                            e.printStackTrace();
                    }


                }

            }.execute(null, null, null);

        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }

    }

    /**
     * Parses a checkin response: replaces the shared thoughts list, rebuilds the adapter, then
     * shows the banner ad and at most one full-screen ad found in the same response.
     */
    private void getThoughtsListResult(String resultData) {

        try {

            // onPostExecute has usually dismissed the dialog already; this check makes the method
            // also work when called on its own.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            if (AppUtils.showLogs)
                Log.e(TAG, "getThoughtsListResult..resultData.." + resultData);

            JSONObject data = new JSONObject(resultData);

            JSONArray jsonArray = data.getJSONArray("thoughts");

            // Clearing first makes each response replace the list instead of adding to it.
            AppController_Thoddy.thoughtsList.clear();

            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                // Each entry is stored as three strings under fixed keys; getData and the row tap
                // handler read them by these exact names.
                map.put("ThoughtName", "" + jsonArray.getJSONObject(i).get("name").toString());
                map.put("ThoughtId", "" + jsonArray.getJSONObject(i).get("id").toString());
                map.put("ThoughtCount", "" + jsonArray.getJSONObject(i).get("count").toString());
                AppController_Thoddy.thoughtsList.add(map);
            }

            if (AppUtils.showLogs)
                Log.e(TAG, "thoughtsList..." + AppController_Thoddy.thoughtsList);

            // The no-internet layout is hidden only when thoughts arrived; an empty array shows
            // the no-items text instead.
            if (AppController_Thoddy.thoughtsList.size() > 0) {
                noInternet_Layout.setVisibility(View.GONE);
                adapterThoughts = new ViewAdapterThought(this, getData(""));
                recyclerView.setAdapter(adapterThoughts);

            } else
                showNoItemsLayout();

            // The server sends either the literal false or an object here; getString returns an
            // object as its JSON text, which is never "false", so the object branch runs. A
            // missing key throws, and the catch then also skips the advertisements block below.
            if (!data.getString("thoughtad").trim().equals("false")) {
                if (data.getJSONObject("thoughtad") != null) {
                    JSONObject thoughtad = data.getJSONObject("thoughtad");
                    Log.v(TAG, "" + thoughtad);
                    image = thoughtad.getString("image");
                    link = thoughtad.getString("link");
                    adId = thoughtad.getString("id");
                    AppController_Thoddy.getImageLoader().displayImage(image, imageView_ad, AppController_Thoddy.getImageLoaderOptionsProfileCoverPic());
                    ad_layout.setVisibility(View.VISIBLE);
                    sendStat("view", adId);
                }
            }


            if (!data.getString("advertisements").trim().equals("false")) {
                if (data.getJSONArray("advertisements") != null) {
                    JSONArray advertisementsArray = data.getJSONArray("advertisements");

                    // Only an array of exactly one ad is shown; an empty array or one with two or
                    // more ads shows nothing.
                    if (advertisementsArray.length() == 1) {
                        JSONObject advertisements = advertisementsArray.getJSONObject(0);
                        String image_full = advertisements.getString("banner");
                        String link_full = advertisements.getString("url");
                        // timeout, id and delay arrive as strings and are parsed to ints; a
                        // non-numeric value throws and is caught below.
                        int timeout = Integer.parseInt(advertisements.getString("timeout"));
                        int id = Integer.parseInt(advertisements.getString("id"));
                        int adDelay = Integer.parseInt(advertisements.getString("delay"));
                        showFullScreenDialog(timeout, adDelay, image_full, link_full, id);
                    }
                }
            }
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }


    /**
     * Loads the full-screen ad image first and then opens FullScreen_Dialog_Activity, so the ad
     * shows only with its image ready.
     */
    private void showFullScreenDialog(final int timeout, final int adDelay, final String image_full,
                                       final String link_full, final int id) {

        // The start time lets the load time count toward the ad delay.
        final long adCreated = new Date().getTime();

        // Only onLoadingComplete is overridden, so a failed or cancelled image load starts
        // nothing.
        imageLoader.loadImage(image_full, options_dialog_image, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);

                // Remaining wait in milliseconds: adDelay seconds minus the time already spent
                // loading. With adDelay 3 and a 1200 ms load the delay is 1800 ms; with a 4000 ms
                // load it is -1000 and the ad opens at once.
                final long delay = adDelay * 1000 - (new Date().getTime() - adCreated);
                try {

                    // FullScreen_Dialog_Activity receives the ad under the keys timeout,
                    // image_full, link_full and id.
                    final Intent intent = new Intent(getApplicationContext(), FullScreen_Dialog_Activity.class);
                    intent.putExtra("timeout", timeout);
                    intent.putExtra("image_full", image_full);
                    intent.putExtra("link_full", link_full);
                    intent.putExtra("id", id);

                    if (delay <= 0) {
                        startActivity(intent);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(intent);

                            }
                        }, delay);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it always leaves for
     * CheckInActivity and closes this screen.
     */
    private void dialogForError(String message, String title) {
        try {
            AlertDialog.Builder alertDialog;

            alertDialog = new AlertDialog.Builder(ThoughtsActivity.this, R.style.CustomDialogTheme);


            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setCancelable(false);

            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    startActivity(new Intent(ThoughtsActivity.this, CheckInActivity.class));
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
     * Shows the no-thoughts message: hides the no-internet layout and puts the noThoughtsFound
     * text into error_title.
     */
    private void showNoItemsLayout() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            noInternet_Layout.setVisibility(View.GONE);

            TextView txtTitle = (TextView) findViewById(R.id.error_title);
            txtTitle.setText(getResources().getString(R.string.noThoughtsFound));


        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * Builds the suggestion dialog from a "#" label and a single-line input. Its positive button
     * stays disabled until the input holds non-blank text.
     */
    public void dialogforFeedback() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ThoughtsActivity.this,
                R.style.CustomDialogTheme);
        alertDialog.setTitle(R.string.suggest_thought);
        // Routes cancelling to onCancel so the floating button still rotates back.
        alertDialog.setOnCancelListener(this);

        LinearLayout ll = new LinearLayout(this);

        TextView tv = new TextView(this);
        tv.setTextColor(getResources().getColor(R.color.colorPrimary));
        tv.setText("#");
        tv.setPadding(0, 20, 0, 0);

        ll.addView(tv);

        final EditText input = new EditText(this);
        input.setSingleLine();
        input.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        input.setHint("Write your interest");
        input.setPadding(0, 20, 30, 0);

        ll.addView(input);

        ll.setPadding(30, 20, 30, 0);

        alertDialog.setView(ll);

        alertDialog.setPositiveButton(R.string.action_thought,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                        // Rarely reached with blank text, since the text watcher keeps the button
                        // disabled then; the text is sent as typed, without trimming.
                        if (input.getText().toString().trim().length() > 0) {
                            if (AppUtils.isNetworkAvailable(ThoughtsActivity.this)) {


                                executeFeedBackRequest(input.getText().toString());

                            } else
                                AppUtils.alertDialog(ThoughtsActivity.this, getResources().getString(R.string.txt_networkAlert));
                        } else {
                            input.setError("Please enter feedback");
                            input.requestFocus();
                        }
                        animateFAB();
                    }
                });

        alertDialog.setNegativeButton(R.string.action_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        animateFAB();
                    }
                });

        final AlertDialog dialog = alertDialog.create();

        // AlertDialog.getButton returns null until the dialog is shown, so the positive button is
        // disabled from the show listener rather than right after create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables the button only for non-blank text; for example "  " keeps it disabled
                // and " tea" enables it.
                if (input.getText().toString().trim().length() > 0)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                else
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        dialog.show();

    }

    /**
     * Starts whichever rotation matches the current state, then flips the state for the next call.
     */
    public void animateFAB() {
        if (isFabOpen) {
            fab.startAnimation(rotate_backward);
        } else {
            fab.startAnimation(rotate_forward);
        }

        isFabOpen = !isFabOpen;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the inflated search menu.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {

            // Clears the title to make room for the search box in the toolbar.
            if (actionBar != null) actionBar.setTitle("");

            edtSearch.setVisibility(View.VISIBLE);
            edtSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The box is focused first, because the soft keyboard opens for the view that holds
            // focus.
            imm.showSoftInput(edtSearch, InputMethodManager.SHOW_IMPLICIT);
            return true;
        }

        if (id == android.R.id.home) {
            // Up closes the search box when it is open and otherwise goes back to CheckInActivity.
            if (edtSearch.getVisibility() == View.VISIBLE) {

                if (actionBar != null) {
                    // The title comes back only for an empty search; with text left, the title
                    // stays blank and the filtered list stays in place.
                    if (edtSearch.getText().toString().contentEquals(""))
                        actionBar.setTitle(R.string.title_activity_thoughts);
                }

                edtSearch.setVisibility(View.GONE);
            } else {
                startActivity(new Intent(this, CheckInActivity.class));
                finish();
            }
        }
        // Reached for up as well, after this class has already acted on it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back acts the same as the toolbar up button.
        if (edtSearch.getVisibility() == View.VISIBLE) {

            if (actionBar != null) {
                if (edtSearch.getText().toString().contentEquals(""))
                    actionBar.setTitle(R.string.title_activity_thoughts);
            }

            edtSearch.setVisibility(View.GONE);
        } else {
            startActivity(new Intent(this, CheckInActivity.class));
            finish();
        }
    }

    /**
     * Rebuilds thoughtItems from the shared list, keeping thoughts whose names contain the keyword
     * regardless of case; an empty keyword keeps them all.
     */
    public ArrayList<RowItemsThought> getData(String keyword) {

        thoughtItems = new ArrayList<>();

        for (int i = 0; i < AppController_Thoddy.thoughtsList.size(); i++) {

            String name = AppController_Thoddy.thoughtsList.get(i).get("ThoughtName").toString();


            // Matching uses the full name with any leading "#", so "#Coffee" matches both "cof"
            // and "#c".
            if (keyword.contentEquals("") || name.toUpperCase().contains(keyword.toUpperCase())) {
                RowItemsThought items = new RowItemsThought();

                // Removes one leading "#" only for display; the stored name keeps it.
                if (name.startsWith("#")) {
                    name = name.substring(1);
                }

                items.setStr1(name);

                String cnt = AppController_Thoddy.thoughtsList.get(i).get("ThoughtCount").toString();

                // A count of exactly "0" is shown as "-"; any other string is shown as it is.
                if (cnt.equals("0")) {
                    items.setStr2("-");
                } else {
                    items.setStr2(cnt);
                }
                // Stores the row's index in the unfiltered shared list, so a tap on a filtered row
                // finds the right thought.
                items.setPos(i);
                thoughtItems.add(items);
            }
        }


        return thoughtItems;
    }

    /**
     * Posts the chosen thought with the place and coordinates to thought/set and, on status
     * "1000", stores the thought in AppController_Thoddy.thought and replaces this screen with
     * MatchActivity.
     */
    private void executeThoughtsSet(final Thought thought) {

        try {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected void onPreExecute() {

                    try {
                        if (progressDialog != null) {
                            if (!progressDialog.isShowing())
                                progressDialog.show();
                        } else {
                            progressDialog = new ProgressDialog(ThoughtsActivity.this);
                            progressDialog.setMessage(getResources().getString(R.string.txt_please_wait));
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            if (!progressDialog.isShowing())
                                progressDialog.show();
                        }
                    } catch (Exception e) {
                        if (AppController_Thoddy.DEBUG)
                            e.printStackTrace();
                    }


                }

                @Override
                protected String doInBackground(Void... params) {

                    String resultData = "";

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.accumulate("id", thought.getId());
                        jsonObject.accumulate("place_id", AppController_Thoddy.place.getId());
                        jsonObject.accumulate("latitude", AppController_Thoddy.latitude);
                        jsonObject.accumulate("longitude", AppController_Thoddy.longitude);

                        resultData = AppUtils.callWebServicePostWithToken(jsonObject.toString(),
                                ThoughtsActivity.this.getResources().getString(R.string.Api_Url) + "thought/set",
                                TAG);

                    } catch (Exception e) {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "executeThoughtsSet response get Exception!!");
                        // null tells onPostExecute that the request failed, not the session.
                        return null;
                    }


                    return resultData;
                }

                @Override
                protected void onPostExecute(String resultData) {

                    try {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }

                        if (resultData == null) {
                            AppUtils.alertDialog(ThoughtsActivity.this, getResources().getString(R.string.txt_networkAlert));
                        } else if (!resultData.equals("")) {
                            JSONObject data = new JSONObject(resultData);
                            String status = data.getString("status");

                            if (status.equalsIgnoreCase("1000")) {

                                if (AppUtils.showLogs)
                                    Log.e(TAG, "executeThoughtsSet executed...Successfully...and go to MatchingScreen_activity");
                                // Resets MatchActivity's static flag before it starts.
                                MatchActivity.broadCast_received = false;
                                AppController_Thoddy.thought = thought;
                                Intent intent = new Intent(ThoughtsActivity.this, MatchActivity.class);

                                // optJSONArray returns null for a missing key or a non-array
                                // value, so such responses open MatchActivity without ad extras
                                // instead of throwing.
                                if (data.optJSONArray("advertisements") != null) {
                                    JSONArray advertisementsArray = data.getJSONArray("advertisements");

                                    if (advertisementsArray.length() == 1) {
                                        JSONObject advertisements = advertisementsArray.getJSONObject(0);
                                        String image_full = advertisements.getString("banner");
                                        String link_full = advertisements.getString("url");
                                        int timeout = Integer.parseInt(advertisements.getString("timeout"));
                                        int id = Integer.parseInt(advertisements.getString("id"));
                                        int adDelay = Integer.parseInt(advertisements.getString("delay"));
                                        // MatchActivity receives the ad under timeout, image_full,
                                        // link_full, adid and adDelay; only an array with exactly
                                        // one ad is passed.
                                        intent.putExtra("timeout", timeout);
                                        intent.putExtra("image_full", image_full);
                                        intent.putExtra("link_full", link_full);
                                        intent.putExtra("adid", id);
                                        intent.putExtra("adDelay", adDelay);
                                    }
                                }

                                startActivity(intent);
                                finish();

                            } else {
                                if (AppUtils.showLogs)
                                    Log.v(TAG, "executeThoughtsSet response get Failed!!");

                                // Unlike dialogForError, this dialog keeps the user on this screen
                                // so another thought can be picked.
                                dialogForThoughtError("Error selecting thought. Please try again.", "Error");
                            }
                        } else {
                            // An empty response (the session was refused) logs the user out.
                            AppUtils.logout(ThoughtsActivity.this);
                        }

                    } catch (Exception e) {
                        if (AppController_Thoddy.DEBUG)
                            e.printStackTrace();
                    }

                }

            }.execute(null, null, null);

        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }

    }

    /**
     * A plain error dialog that can be cancelled and whose OK button only closes it.
     */
    private void dialogForThoughtError(String message, String title) {
        try {
            AlertDialog.Builder alertDialog;

            alertDialog = new AlertDialog.Builder(ThoughtsActivity.this, R.style.CustomDialogTheme);


            alertDialog.setTitle(title);
            alertDialog.setMessage(message);

            alertDialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {

                        }
                    });


            alertDialog.show();

        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG) e.printStackTrace();
        }
    }

    /**
     * Shows the no-internet layout after removing the shared progress dialog.
     */
    private void showNoInternetLayout() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            noInternet_Layout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * Plays the slide animation on every finish, including the ones this class calls when moving
     * to CheckInActivity or MatchActivity.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Posts the ad id, the action and the platform to advertisement/track without a progress
     * dialog; errors are swallowed and the response is ignored.
     */
    private void sendStat(final String action, final String id) {

        try {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {

                    String resultData = "";

                    try {
                        JSONObject jsonObject = new JSONObject();
                        // The ad id is sent as the string it was read as, from the intent or from
                        // the thoughtad object.
                        jsonObject.accumulate("id", id);
                        jsonObject.accumulate("action", action);
                        jsonObject.accumulate("platform", "android");

                        resultData = AppUtils.callWebServicePostWithToken(jsonObject.toString(),
                                ThoughtsActivity.this.getResources().getString(R.string.Api_Url) + "advertisement/track",
                                TAG);

                    } catch (Exception e) {

                    }

                    return resultData;
                }

                @Override
                protected void onPostExecute(String resultData) {
                }

            }.execute(null, null, null);

        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }


}
