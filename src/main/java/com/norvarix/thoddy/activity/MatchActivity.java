/*
 * Runs the match screen of a check-in. While a polling service looks for a match, a spinning radar
 * is shown. When the service broadcasts a found match, broadCastReceiver copies it into static
 * fields and switches to the match panel. The user then accepts or skips through onClick, which
 * posts the choice to respondMatch in an AsyncTask; a status of 1000 returns the screen to
 * searching. Checkout posts to checkout on a background thread, clears the app's place and
 * thought, and opens CheckInActivity. Screen and service share state through the service's static
 * isCheckedIn and isMatched flags, which are set while searching and cleared while a match is
 * shown.
 */
package com.norvarix.thoddy.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.service.Execute_Poll_ForMatchUser_Service;
import com.norvarix.thoddy.utils.AppUtils;
import com.norvarix.thoddy.utils.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Date;

import org.json.JSONObject;

/**
 *
 * Activity class for Matching......
 */

public class MatchActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener ,View.OnClickListener{

    CircularImageView imgMatchedUserPic;
    LinearLayout panelNoMatch, panelMatch;
    CardView spinner;
    ProgressDialog progressDialog;
    /**
     * Static, so it outlives this instance. It is set when a match broadcast arrives and cleared
     * in onResume and after a respondMatch reply. onCreate uses it to replay the stored match into
     * a new screen.
     */
    static boolean broadCast_received;
    String TAG = "MatchActivity";
    Menu menu;
    /**
     * UpdateLastMsg_registered is true while newMessageReceived is registered, so onPause
     * unregisters it only once per onResume.
     */
    boolean broadCastReceiver_registered, UpdateLastMsg_registered;
    /**
     * Written just before executeAcceptRejectMatchRespondToUser starts; both the request body and
     * onPostExecute read it.
     */
    boolean isAccept = false;
    /**
     * Kept so onDestroy can unregister the receiver that onCreate registers on the application
     * context.
     */
    BroadcastReceiver checkoutReceiver;

    /**
     * Details of the last match received, copied from the broadcast extras. They are static so
     * onCreate can replay them. matched_user_id must parse as an int for respondMatch to be sent.
     */
    static String matched_user_id = "", matched_user_Age = "", matched_user_Description = "", matched_user_user_id = "", matched_user_Name = "", user_interest = "", user_location = "";

    RotateAnimation rotateAnimation;
    ImageView radar;

    /**
     * Selects which view the picture tap shows: true means name, place and match panel; false
     * means the description only.
     */
    boolean layout_matchingBottom_visible = true;

    TextView txtThought, txtPlace, txtName, txtDescription, txtProgress, txtWait;

    DrawerLayout drawerLayout;

    /**
     * Reused to replay a stored match: onCreate fills it from the static match fields and sends it
     * on the same action that broadCastReceiver listens for.
     */
    Intent intent_broadcastReceiver = new Intent(Execute_Poll_ForMatchUser_Service.BROADCAST_MATCH_FOUND);

    /**
     * Both are used only by showFullScreenDialog to preload the ad image before the ad activity
     * opens.
     */
    DisplayImageOptions options_dialog_image = DisplayImageOptions.createSimple();
    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout  );
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        // The ad extras are read together. A missing int extra reads as 0, so a missing adDelay
        // shows the ad as soon as its image has loaded.
        if (getIntent().hasExtra("adid")) {

            int timeout = getIntent().getIntExtra("timeout", 0);
            String image_full = getIntent().getStringExtra("image_full");
            String link_full = getIntent().getStringExtra("link_full");
            int adId = getIntent().getIntExtra("adid", 0);
            int adDelay = getIntent().getIntExtra("adDelay", 0);

            showFullScreenDialog(timeout, adDelay, image_full,  link_full, adId);
        }



        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);

            // The drawer header shows the stored user name and the profile picture, whose URL is
            // the profile picture base URL, the stored UserId and ".jpg".
            View headerView = navigationView.inflateHeaderView(R.layout.nav_header_main);
            TextView txtName = (TextView) headerView.findViewById(R.id.txtName);
            txtName.setText(AppController_Thoddy.getSpUserInfoThoddy().getString("UserName", ""));

            ImageView imgPhoto = (CircularImageView) headerView.findViewById(R.id.imgPhoto);
            AppController_Thoddy.getImageLoader().displayImage(getResources().getString(R.string.profile_pic_Api_Url) + AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", "")+ ".jpg",
                    imgPhoto, AppController_Thoddy.getImageLoaderOptionsProfilePic());
        }


        panelNoMatch = (LinearLayout) findViewById(R.id.panelNoMatch);
        panelMatch = (LinearLayout) findViewById(R.id.panelMatch);
        // Refers to the field on the main layout, not the header's local txtName declared above.
        this.txtName = (TextView) findViewById(R.id.txtName);

        txtPlace = (TextView) this.findViewById(R.id.txtPlace);
        txtDescription = (TextView) this.findViewById(R.id.txtDescription);
        txtProgress = (TextView) this.findViewById(R.id.txtProgress);
        txtWait = (TextView) this.findViewById(R.id.txtWait);

        imgMatchedUserPic = (CircularImageView) findViewById(R.id.imgView_matchedUserPic);

        spinner = (CardView) findViewById(R.id.spinnerThought);
        txtThought = (TextView) findViewById(R.id.txtThought);

        // One full turn every 2000 ms around the view's own centre (0.5, 0.5 relative to itself),
        // restarted forever with a linear interpolator so the speed stays constant.
        // broadCastReceiver stops it with clearAnimation, and a 1000 reply restarts it.
        rotateAnimation = new RotateAnimation(   0.0f, 360.0f,Animation.RELATIVE_TO_SELF,  0.5f,Animation.RELATIVE_TO_SELF,  0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(2000);


        radar = (ImageView) findViewById(R.id.radar);
       radar.startAnimation(rotateAnimation);

        // thought may still be null; the card then keeps the text from its layout.
        if (AppController_Thoddy.thought != null) {
            txtThought.setText(AppController_Thoddy.thought.getName());
        }

        // Tapping the thought card goes to ThoughtsActivity and closes this screen.
        spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MatchActivity.this, ThoughtsActivity.class));
                finish();
            }
        });


        try {
            /* Check out when a "checkout" broadcast arrives, until onDestroy unregisters it */
            getApplicationContext().registerReceiver(checkoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    checkout();
                }
            }, new IntentFilter("checkout"));

            if (AppUtils.showLogs)
                Log.v(TAG, "called");


            // This only changes the icon once menu exists; onResume checks unread messages again.
            if (AppController_Thoddy.getDBHelper().unreadAvailable() > 0) {
                setNotification();
            }


            // Marks the service as checked in and searching before deciding whether to replay a
            // match or start polling.
            Execute_Poll_ForMatchUser_Service.isCheckedIn = true;
            Execute_Poll_ForMatchUser_Service.isMatched = true;

            // A match received but not yet answered is replayed by broadcasting its stored
            // details. This instance's broadCastReceiver then fills the match panel exactly as it
            // does for a fresh match.
            if (broadCast_received) {

                intent_broadcastReceiver.putExtra("matched_user_id", matched_user_id);
                intent_broadcastReceiver.putExtra("matched_user_user_id", matched_user_user_id);
                intent_broadcastReceiver.putExtra("matched_userName_Age", matched_user_Name);
                intent_broadcastReceiver.putExtra("matched_user_Age", matched_user_Age);
                intent_broadcastReceiver.putExtra("matched_user_Description", matched_user_Description);
                intent_broadcastReceiver.putExtra("user_interest", user_interest);
                intent_broadcastReceiver.putExtra("user_location", user_location);

                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {

                        sendBroadcast(intent_broadcastReceiver);
                    }
                };


                // Even with zero delay, the send is queued on the main thread instead of being
                // made inside onCreate, which runs before onResume registers broadCastReceiver.
                handler.postDelayed(runnable, 0);
            }


            // Tapping the matched picture flips between the summary (match panel, name, place) and
            // the description, tracked by layout_matchingBottom_visible.
            imgMatchedUserPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layout_matchingBottom_visible) {
                        layout_matchingBottom_visible = false;
                        panelMatch.setVisibility(View.GONE);
                        txtName.setVisibility(View.GONE);
                        txtPlace.setVisibility(View.GONE);

                        txtDescription.setVisibility(View.VISIBLE);
                    }
                    else {
                        layout_matchingBottom_visible = true;
                        panelMatch.setVisibility(View.VISIBLE);
                        txtName.setVisibility(View.VISIBLE);
                        txtPlace.setVisibility(View.VISIBLE);
                        txtDescription.setVisibility(View.GONE);
                    }
                }
            });


            // Polling is started only when AppUtils reports the service is not already running.
            if (!AppUtils.isMyServiceRunning(Execute_Poll_ForMatchUser_Service.class, MatchActivity.this)) {
                Execute_Poll_ForMatchUser_Service.isMatched = true;

                if (AppUtils.showLogs)
                    Log.v(TAG, "if to run Execute_Poll_ForMatchUser_Service");
                startService(new Intent(MatchActivity.this, Execute_Poll_ForMatchUser_Service.class));
            } else {
                if (AppUtils.showLogs)
                    Log.v(TAG, "else to not run Execute_Poll_ForMatchUser_Service");

            }


            // Until a match arrives, both the name and place views show the checked-in place. A
            // null place throws here, and the catch below checks out.
            txtName.setText(AppController_Thoddy.place.getName());
            txtPlace.setText(AppController_Thoddy.place.getName());


            // After 10 s the radar is dimmed and the no-match text appears. The runnable is never
            // cancelled, so it also runs if a match has arrived by then.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    radar.setAlpha(0.7f);
                    txtProgress.setText(R.string.no_match_found);
                    txtWait.setVisibility(View.VISIBLE);
                }
            };
            handler.postDelayed(runnable, 10000);


        }
        catch (Exception e) {
            if (AppController_Thoddy.DEBUG) {
                e.printStackTrace();
            }

            // Any failure during setup, such as a null place, ends the check-in and moves to
            // CheckInActivity.
            checkout();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the message receiver is dropped on pause. broadCastReceiver stays registered until
        // onDestroy.
        if (UpdateLastMsg_registered) {
            getApplicationContext().unregisterReceiver(newMessageReceived);
            UpdateLastMsg_registered = false;
        }
    }


    /**
     * Sends the checkout request on a new thread with an empty body and does not wait for the
     * reply. The service flag, place and thought are cleared at once, and CheckInActivity opens
     * even if an earlier step threw.
     */
    private void checkout() {

        try {
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        AppUtils.callWebServicePostWithToken("", getResources().getString(R.string.Api_Url) + "checkout", TAG);
                    } catch (Exception e) {
                        if (AppController_Thoddy.DEBUG) {e.printStackTrace();}
                    }
                }
            };

            new Thread(r).start();
            Execute_Poll_ForMatchUser_Service.isCheckedIn = false;

            AppController_Thoddy.place = null;
            AppController_Thoddy.thought = null;

        }
        catch (Exception e) {
            if (AppController_Thoddy.DEBUG) {e.printStackTrace();}
        }

        startActivity(new Intent(MatchActivity.this, CheckInActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only otherwise does it ask for confirmation.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {

            // Confirming only finishes this screen; checkout is not called.
            new AlertDialog.Builder(MatchActivity.this)
                    .setMessage("Are you sure you want to exit?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Stop the activity
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share, menu);
        // Kept so setNotification and offNotification can change the first item's icon.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_message) {
            Intent intent2ChatRoom = new Intent(MatchActivity.this, MessagesActivity.class);
            startActivity(intent2ChatRoom);
        } else {
            String msg;
            // Each share case builds a text message from the current place, thought or both, and
            // offers it through the system chooser as an ACTION_SEND.
            switch (id) {
                case R.id.action_share_location:


                    msg = "I'm at " + AppController_Thoddy.place.getName() + " using #mixleapp. Come join me! sampleapp.example";

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/html");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(Intent.createChooser(sharingIntent, "Share using"));

                    break;
                case R.id.action_share_thought:
                    // No thought picked yet: nothing to share.
                    if (AppController_Thoddy.thought == null)
                        break;
                    msg = "I'm thinking of: " + AppController_Thoddy.thought.getName() + ". How about you? Share your interests! #mixleapp. sampleapp.example";

                    sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/html");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(Intent.createChooser(sharingIntent, "Share using"));
                    break;
                case R.id.action_share_both:
                    if (AppController_Thoddy.thought == null)
                        break;
                    msg = "I'm at " + AppController_Thoddy.place.getName() + " using #mixleapp and thinking of: " + AppController_Thoddy.thought.getName() + ". Come join me! sampleapp.example";

                    sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/html");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(Intent.createChooser(sharingIntent, "Share using"));


                    break;

            }
        }

        // The superclass result is returned whichever item was handled.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();


        // Home, profile and settings each start the next screen and finish this one. Logout waits
        // for confirmation. The drawer is closed in every case.
        if (id == R.id.nav_home) {

            Intent intent = new Intent(MatchActivity.this, CheckInActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_profile) {

            final Intent intent = new Intent(MatchActivity.this, ProfileActivity.class);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_settings) {

            final Intent intent = new Intent(MatchActivity.this, SettingsActivity.class);
            startActivity(intent);
            finish();

        }  else if (id == R.id.nav_logout) {


            // AppUtils.logout runs only after OK, and this screen finishes after it.
            new AlertDialog.Builder(MatchActivity.this)
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppUtils.logout(MatchActivity.this);
                        finish();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();


        }


        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /*On Click of All Views will Invoke this method and will do things according to there ID*/
    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Checkout needs confirmation. Skip and accept wait 500 ms, then respond only if the
        // network is available; otherwise they show the network alert.
        if (id == R.id.btnCheckOut) {

            new AlertDialog.Builder(this)
                    .setMessage(R.string.txt_checkout_subtitle)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            checkout();
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        } else if (id == R.id.btnSkip) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (AppUtils.isNetworkAvailable(MatchActivity.this)) {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "txt_matchingSkip.setOnItemClickListener called and go to HomeScreenActivity");

                        isAccept = false;
                        executeAcceptRejectMatchRespondToUser();
                    } else {

                        AppUtils.alertDialog(MatchActivity.this, getResources().getString(R.string.txt_networkAlert));
                    }
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 500);
        } else if (id == R.id.btnAccept) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (AppUtils.isNetworkAvailable(MatchActivity.this)) {

                        if (AppUtils.showLogs)
                            Log.v(TAG, "txt_matchingAccept.setOnItemClickListener called and go to ChatMessage_Screen_Activity");

                        isAccept = true;
                        executeAcceptRejectMatchRespondToUser();
                    } else {

                        AppUtils.alertDialog(MatchActivity.this, getResources().getString(R.string.txt_networkAlert));
                    }
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 500);
        }
    }

    /**
     * Posts {"match": id, "response": isAccept} to respondMatch. For example, matched_user_id "42"
     * with accept sends {"match":42,"response":true}. A failed call makes doInBackground return
     * null. An empty reply logs out; a status of 1000 resets the screen to searching.
     */
    private void executeAcceptRejectMatchRespondToUser() {

        try {
            new AsyncTask<Void, Void, String>() {

                protected void onPreExecute() {


                    // One progress dialog is reused: it is shown again if it exists but is hidden,
                    // and otherwise created non-cancelable so nothing else can be tapped until the
                    // reply.
                    try {
                        if (progressDialog != null) {
                            if (!progressDialog.isShowing()) {

                                progressDialog.show();
                            }
                        } else {

                            progressDialog = new ProgressDialog(MatchActivity.this);
                            progressDialog.setMessage(getResources().getString(R.string.txt_please_wait));
                            progressDialog.setCancelable(false);

                            progressDialog.show();
                        }
                    } catch (Exception e) {
                        if (AppController_Thoddy.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                protected String doInBackground(Void... params) {

                    String resultData = "";
                    try {


                        JSONObject jsonObject = new JSONObject();

                        // Integer.parseInt throws for an id that is not a whole number, and the
                        // catch returns null, which leads to the network alert.
                        jsonObject.accumulate("match", Integer.parseInt(matched_user_id));

                        jsonObject.accumulate("response", isAccept);

                        resultData = AppUtils.callWebServicePostWithToken(jsonObject.toString(), getResources().getString(R.string.Api_Url) + "respondMatch", TAG);
                    } catch (Exception e) {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "executeAcceptRejectMatchRespondToUser response get Exception!!");
                        // null tells onPostExecute that the request failed, not the session.
                        return null;
                    }
                    return resultData;
                }

                @Override
                protected void onPostExecute(String resultData) {

                    // The match counts as answered whatever the reply, so onCreate will no longer
                    // replay it.
                    broadCast_received = false;

                    try {

                        // Dismissed and set to null so the next request builds a fresh dialog.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }


                        if (resultData == null) {
                            AppUtils.alertDialog(MatchActivity.this, getResources().getString(R.string.txt_networkAlert));
                        } else if (!resultData.equals("")) {
                            // A non-empty reply must be JSON with a status field; bad JSON or a
                            // missing field throws, the catch at the end swallows it, and the
                            // screen stays as it is.
                            JSONObject jsnobject = new JSONObject(resultData);

                            String status = jsnobject.getString("status");

                            // On 1000 the match panel is hidden, the radar restarts, and after 20
                            // s the no-match text appears.
                            if (status.equalsIgnoreCase("1000")) {
                                txtProgress.setText(getResources().getString(R.string.txt_finding_other));

                                panelNoMatch.setVisibility(View.VISIBLE);
                                panelMatch.setVisibility(View.GONE);
                                txtPlace.setVisibility(View.GONE);
                                txtName.setText(AppController_Thoddy.place.getName());
                                imgMatchedUserPic.setVisibility(View.GONE);
                                radar.startAnimation(rotateAnimation);

                                Handler handler = new Handler();
                                Runnable runnable = new Runnable() {
                                    public void run() {
                                        txtProgress.setText(R.string.no_match_found);
                                        txtWait.setVisibility(View.VISIBLE);
                                    }
                                };
                                handler.postDelayed(runnable, 20000);


                                // After an accept, dialogafterAccept tells the user the request
                                // was sent. The reply is parsed again only to look for a chat
                                // object.
                                if (isAccept) {
                                    dialogafterAccept();
                                    JSONObject jsnData = new JSONObject(resultData);

                                    // optJSONObject gives null when chat is not an object, which
                                    // skips the database step but not the flag updates after it.
                                    if (jsnData.has("chat")) {
                                        JSONObject jsonObjectMatch = jsnData.optJSONObject("chat");

                                        if (jsonObjectMatch != null) {


                                            // If the matched id is already stored, the flags are
                                            // set back to searching and the stored record is
                                            // removed; otherwise only a log line is written.
                                            if (!AppController_Thoddy.getDBHelper().isMatchUserIdExists(matched_user_id)) {
                                                if (AppUtils.showLogs)
                                                    Log.e(TAG, "executeAcceptRejectMatchRespondToUser executed...Successfully...and go to ChatMessage_Screen_Activity");
                                            } else {

                                                Execute_Poll_ForMatchUser_Service.isCheckedIn = true;
                                                Execute_Poll_ForMatchUser_Service.isMatched = true;
                                                if(AppController_Thoddy.getDBHelper().isMatchUserIdExists(matched_user_id))
                                                {
                                                    AppController_Thoddy.getDBHelper().removeUnMatchedUserInfoRequest(matched_user_id);
                                                }
                                                if (AppUtils.showLogs)
                                                    Log.e(TAG, "executeAcceptRejectMatchRespondToUser executed...Successfully...and go to TABActivity");
                                            }
                                        }

                                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

                                        Execute_Poll_ForMatchUser_Service.isCheckedIn = true;

                                        Execute_Poll_ForMatchUser_Service.isMatched = true;
                                    }
                                }
                                else {
                                    // Skipping also sets both flags back to searching and removes
                                    // any stored record of this match.
                                    Execute_Poll_ForMatchUser_Service.isCheckedIn = true;

                                    Execute_Poll_ForMatchUser_Service.isMatched = true;
                                    if(AppController_Thoddy.getDBHelper().isMatchUserIdExists(matched_user_id))
                                    {
                                        AppController_Thoddy.getDBHelper().removeUnMatchedUserInfoRequest(matched_user_id);
                                    }

                                    if (AppUtils.showLogs)
                                        Log.e(TAG, "executeAcceptRejectMatchRespondToUser executed...Successfully...and go to TABActivity");


                                }





                            } else {
                                if (AppUtils.showLogs)
                                    Log.v(TAG, "executeAcceptRejectMatchRespondToUser response get Failed!!");
                            }

                        } else {
                            // An empty reply body leads straight to logout.
                            AppUtils.logout(MatchActivity.this);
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
    }


    /**
     * Shows the request-sent dialog using the first word of the trimmed name: " Ana Lopez" becomes
     * "Ana". A null name throws, and the catch skips the dialog.
     */
    private void dialogafterAccept() {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.CustomDialogTheme);

            alertDialog.setTitle("Your request has been sent");

            // Setting Dialog Message
            alertDialog.setMessage("You'll be notified when " + matched_user_Name.trim().split(" ")[0] + " accepts your request");


            // The negative button opens the app's store page through a market: URI. The positive
            // button marks the service as checked in and searching again.
            alertDialog.setNegativeButton(R.string.txt_rat_us, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.norvarix.thoddy")));
                }
            });

            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    Execute_Poll_ForMatchUser_Service.isCheckedIn = true;

                    Execute_Poll_ForMatchUser_Service.isMatched = true;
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
     * Copies every extras-carrying broadcast into the static match fields. The match is shown only
     * if its id is not stored yet, is not null or empty, and is not the text "null".
     */
    private BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                if (intent.getExtras() != null) {
                    // The flag and fields are set before the checks below, so even a match that is
                    // not displayed replaces the stored one.
                    broadCast_received = true;

                    matched_user_id = intent.getStringExtra("matched_user_id");
                    matched_user_Age = intent.getStringExtra("matched_user_Age");
                    matched_user_Description = intent.getStringExtra("matched_user_Description");
                    matched_user_user_id = intent.getStringExtra("matched_user_user_id");
                    // The name arrives under the matched_userName_Age key, the same key onCreate's
                    // replay writes.
                    matched_user_Name = intent.getStringExtra("matched_userName_Age");

                    user_interest = intent.getStringExtra("user_interest");

                    user_location = intent.getStringExtra("user_location");

                    if (!AppController_Thoddy.getDBHelper().isMatchUserIdExists(matched_user_id)) {

                        if (matched_user_id != null && !matched_user_id.equals("") && !matched_user_id.equalsIgnoreCase("null")) {

                            imgMatchedUserPic.setVisibility(View.VISIBLE);


                            AppController_Thoddy.getImageLoader().displayImage(getResources().getString(R.string.profile_pic_Api_Url) + matched_user_user_id + ".jpg",
                                    imgMatchedUserPic, AppController_Thoddy.getImageLoaderOptionsProfilePic());


                            // Only the first space-separated word of the name is shown.
                            txtName.setText(matched_user_Name.split(" ")[0]);

                            // For example, location "Cafe" and interest "Jazz" show as "@Cafe
                            // #Jazz".
                            txtPlace.setText("@" + user_location + " #" + user_interest);
                            txtPlace.setVisibility(View.VISIBLE);

                            txtDescription.setText(matched_user_Description);


                            panelNoMatch.setVisibility(View.GONE);
                            panelMatch.setVisibility(View.VISIBLE);

                            // Stopping the radar and clearing both flags mark the screen as
                            // showing a match until it is answered or the screen resumes.
                            radar.clearAnimation();
                            Execute_Poll_ForMatchUser_Service.isCheckedIn = false;

                            Execute_Poll_ForMatchUser_Service.isMatched = false;
                        }
                    }

                }
            } catch (Exception e) {
                if (AppController_Thoddy.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Both icon setters do nothing while menu is null, which is before onCreateOptionsMenu has
     * stored it. They switch the first menu item between the new-message icon and the plain icon.
     */
    private void setNotification() {
        if (menu != null)
        {
            menu.getItem(0).setIcon(getResources().getDrawable(R.mipmap.ic_new_notification2));
        }
    }

    private void offNotification() {
        if (menu != null)
        {
            menu.getItem(0).setIcon(getResources().getDrawable(R.mipmap.ic_new_notification1));
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so the icon changes only while the
     * screen is in front.
     */
    private BroadcastReceiver newMessageReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setNotification();
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();

        // A failure in this block returns at once, skipping the unregistering below.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Leaving this screen clears isMatched but leaves isCheckedIn as it was.
            Execute_Poll_ForMatchUser_Service.isMatched = false;
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG) {
                e.printStackTrace();
            }
            return;
        }


        try {
            // broadCastDone guards unregistering broadCastReceiver. The checkout receiver is
            // unregistered without a guard, and any error is ignored.
            if (broadCastDone) {
                getApplicationContext().unregisterReceiver(broadCastReceiver);
                broadCastDone = false;
            }
            getApplicationContext().unregisterReceiver(checkoutReceiver);
        }
        catch (Exception e){

        }

    }
    /**
     * True from the moment onResume registers broadCastReceiver until onDestroy unregisters it.
     */
    boolean broadCastDone;
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Registered on the application context for the same action the service and onCreate's
            // replay broadcast on.
            getApplicationContext().registerReceiver(broadCastReceiver, new IntentFilter(Execute_Poll_ForMatchUser_Service.BROADCAST_MATCH_FOUND));
            broadCastDone = true;
            getApplicationContext().registerReceiver(newMessageReceived, new IntentFilter("newMessageReceived"));

            broadCastReceiver_registered = true;
            UpdateLastMsg_registered = true;

            // The icon follows the database's unread count each time the screen resumes.
            if (AppController_Thoddy.getDBHelper().unreadAvailable() > 0) {
                setNotification();
            } else {
                offNotification();
            }



            // A set flag means a match was received and not yet answered: its notification with id
            // 0 is cancelled and both service flags are cleared. Otherwise the flags are set to
            // searching.
            if (broadCast_received)
            {
                broadCast_received = false;

                try {
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(0);
                } catch (Exception e) {
                    if (AppController_Thoddy.DEBUG) {
                        e.printStackTrace();
                    }
                }


                // FOR Notification DATA
                Execute_Poll_ForMatchUser_Service.isCheckedIn = false;

                Execute_Poll_ForMatchUser_Service.isMatched = false;

            } else {
                Execute_Poll_ForMatchUser_Service.isCheckedIn = true;

                Execute_Poll_ForMatchUser_Service.isMatched = true;
            }

        }
        catch (Exception e) {
            if (AppController_Thoddy.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Every finish, including those from checkout and navigation, plays the same slide
        // transition that onCreate uses.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Preloads the ad image, then opens FullScreen_Dialog_Activity with the same extras, waiting
     * whatever remains of adDelay seconds counted from this call. If the image never finishes
     * loading, the ad is not opened.
     */
    private void showFullScreenDialog(final int timeout, final int adDelay, final String image_full, final String link_full, final int id) {
        final long adCreated = new Date().getTime();

        imageLoader.loadImage(image_full, options_dialog_image, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);

                // With adDelay 5 and a 1200 ms load, the ad waits 3800 ms more; a 6000 ms load
                // gives -1000 and it opens at once. adDelay * 1000 is computed as an int before
                // the subtraction.
                long delay = adDelay * 1000 - (new Date().getTime() - adCreated);

                try {
                    final Intent intent = new Intent(getApplicationContext(), FullScreen_Dialog_Activity.class);

                    intent.putExtra("timeout", timeout);
                    intent.putExtra("image_full", image_full);
                    intent.putExtra("link_full", link_full);
                    intent.putExtra("id", id);



                    if (delay <= 0) {
                        startActivity(intent);
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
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
}
