/*
 * Runs the check-in screen: a drawer, a toolbar and a two-tab pager, plus device location
 * tracking, a nearby-place lookup and the posting of a check-in for a chosen place. Each location
 * fix goes through doWorkWithNewLocation, which keeps the better fix and copies its coordinates
 * into AppController_Thoddy's static latitude and longitude. After more than 10 m of movement it
 * broadcasts "locationChanged", and locationChangeReceiver answers by calling executeNearByList to
 * refill AppController_Thoddy.checkInList. A tap on a place card stores
 * AppController_Thoddy.place, may ask for a password, and hands off to executeCheckin; a status
 * 1000 reply fills thoughtsList and opens ThoughtsActivity. Receivers are registered in onCreate
 * and onResume and unregistered in onPause, onDestroy and finish.
 */
package com.norvarix.thoddy.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.gsm.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.adapter.ViewPagerAdapter;
import com.norvarix.thoddy.fragment.FunFragment;
import com.norvarix.thoddy.fragment.WhereFragment;
import com.norvarix.thoddy.models.Place;
import com.norvarix.thoddy.quickblox.ChatService;
import com.norvarix.thoddy.service.ApiResponse;
import com.norvarix.thoddy.service.Execute_Poll_ForMatchUser_Service;
import com.norvarix.thoddy.service.Mixle;
import com.norvarix.thoddy.utils.AppUtils;
import com.norvarix.thoddy.utils.CircularImageView;
import com.norvarix.thoddy.utils.MarshMallowPermissions;
import com.github.javiersantos.appupdater.AppUpdater;
import com.google.android.gms.plus.Plus;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.helper.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the drawer's item listener and as a click listener whose onClick switches on the view
 * id. Any id it does not list opens ThoughtsActivity and finishes this screen.
 */
public class CheckInActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Log tag for this class; it is also passed to AppUtils helpers so their logs carry the same
     * tag.
     */
    String TAG = "HomeScreen";
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private EditText edtSearch;
    /**
     * Set to true when the launch intent carries the "Fun Stuff" extra. It makes the pager select
     * page 1 after onCreate and again after each nearby-list refresh.
     */
    boolean gcm = false;
 /**
  * Filled by broadCastReceiver from the "matched_user_id" extra of the match-found broadcast; it
  * can become null when that extra is absent.
  */
 String matched_user_id="";
    /**
     * Shared by executeNearByList, executeCheckin and getThoughtsListResult, and created lazily as
     * a non-cancelable dialog. The check-in path sets it to null after dismissing it, so the next
     * use builds a new one. The nearby path only hides it and reuses the instance.
     */
    ProgressDialog progressDialog;
    private DrawerLayout drawerLayout;
    /**
     * Set in onCreateOptionsMenu. Until then it is null, and setNotification and offNotification
     * do nothing.
     */
    private Menu menu;
    private ActionBar actionBar;
    /**
     * A single Intent instance, reused for every location broadcast. Its action matches the filter
     * registered for locationChangeReceiver in registerListner.
     */
    private Intent locationChangeIntent = new Intent("locationChanged");
    public static boolean boradcast_move;

    /**
     * The fix that last caused a broadcast. Distance is measured from this point, not from
     * oldLocation, so small steps add up. For example, four 3 m moves along a line reach 12 m from
     * it, and only the fourth move broadcasts.
     */
    private Location oldBroadcastLoc = null;
    private LocationManager locationManager = null;
    /**
     * One minute in milliseconds (60000). isBetterLocation uses it as the most a more accurate fix
     * may lag behind the kept one.
     */
    static final int TIME_DIFFERENCE_THRESHOLD = 1000 * 60;

    /**
     * Every fix from the provider goes to doWorkWithNewLocation. The provider state callbacks only
     * log.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(final Location location) {
            doWorkWithNewLocation(location);
            if (AppUtils.showLogs) {
                Log.wtf(TAG, "onLocationChanged");
            }
        }

        public void onProviderDisabled(String provider) {
            Log.d(TAG, "Loation Provider Disabled");
        }

        public void onProviderEnabled(String provider) {
            Log.d(TAG, "Loation Provider Enabled");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "Loation Provider Status Changed");
        }

    };


    /**
     * Best fix accepted so far. It stays null until the first fix, and while it is null
     * isBetterLocation accepts anything.
     */
    Location oldLocation;

    /**
     * A null location is ignored. A fix that isBetterLocation rejects changes nothing, not even
     * the global coordinates. An accepted fix replaces oldLocation and the shared latitude and
     * longitude that executeNearByList reads.
     */
    void doWorkWithNewLocation(Location location) {
        if (location != null) {
            if (isBetterLocation(getOldLocation(), location)) {

                setOldLocation(location);
                AppController_Thoddy.latitude = location.getLatitude();
                AppController_Thoddy.longitude = location.getLongitude();
                // Broadcasts on the first accepted fix, or when the new fix is more than 10 m from
                // the last broadcast point. Exactly 10 m does not broadcast.
                if (oldBroadcastLoc == null || distance(oldBroadcastLoc, location) > 10) {
                    getApplicationContext().sendBroadcast(locationChangeIntent);
                    oldBroadcastLoc = location;
                }
                if (AppUtils.showLogs) {
                    Log.wtf(TAG, "isBetterLocation getLatitude  " + location.getLatitude() + " getLongitude   " + location.getLongitude());
                }
            }

        }
    }

    /**
     * Returns the distance in metres between the two fixes, using Location.distanceTo.
     */
    private float distance(Location oldLoc, Location newLoc) {

        return newLoc.distanceTo(oldLoc);


    }

    private void setOldLocation(Location loc) {

        this.oldLocation = loc;

    }

    private Location getOldLocation() {

        return this.oldLocation;
    }

    /**
     * Accepts a fix only when its accuracy radius is equal to or smaller than the old one, and it
     * is newer or at most one minute older. Example: old fix at 100000 ms with 20 m accuracy, new
     * fix at 70000 ms with 15 m accuracy. The difference is -30000, which is above -60000, so it
     * is accepted. At 30000 ms the difference is -70000 and it is rejected. A newer but less
     * accurate fix is always rejected.
     */
    boolean isBetterLocation(Location oldLocation, Location newLocation) {
        if (oldLocation == null) {
            return true;
        }

        // Check if new location is newer in time.
        boolean isMoreRecent = newLocation.getTime() > oldLocation.getTime();

        // Check if new location more accurate. Accuracy is radius in meters, so less is better.
        boolean isMoreAccurate = newLocation.getAccuracy() <= oldLocation.getAccuracy();

        // More accurate and more recent.
        if (isMoreAccurate && isMoreRecent) {
            return true;
        }

        // More accurate, but less than a minute old?
        else if (isMoreAccurate && newLocation.getTime() - oldLocation.getTime() > -TIME_DIFFERENCE_THRESHOLD) {
            return true;
        }

        // Else, it's less accurate OR more than a minute older.
        return false;
    }

    /**
     * Creates the LocationManager lazily when no earlier step set it, then asks for the best
     * enabled provider that matches a low-power, fine-accuracy, no-cost set of criteria.
     */
    String getProviderName() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW); // Chose your desired power consumption level.
        criteria.setAccuracy(Criteria.ACCURACY_FINE); // Choose your accuracy requirement.
        criteria.setSpeedRequired(true); // Chose if speed for first location fix is required.
        criteria.setAltitudeRequired(false); // Choose if you use altitude.
        criteria.setBearingRequired(false); // Choose if you use bearing.
        criteria.setCostAllowed(false); // Choose if this provider can waste money :-)

// Provide your criteria and flag enabledOnly that tells the LocationManager only to return active providers.
        String providerName = locationManager.getBestProvider(criteria, true);
        return providerName;
    }

    /**
     * Handles only the location request code sent from onCreate. An empty grantResults counts as a
     * denial, and only the first result is checked. On a grant the screen subscribes to updates
     * with the same 5000 ms and 10 m minimums as onCreate.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MarshMallowPermissions.LOCATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (AppUtils.showLogs) {
                        Log.v(TAG, "checkGpsAndsaveLocationAddress called");
                    }
                    long minTime = 5000;  //5 seconds
                    float minDistance = 10;  //10 meters

                    try {
                        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                        // No provider meets the criteria: no updates, the last known fix still serves.
                        String providerName = getProviderName();
                        if (providerName != null)
                            locationManager.requestLocationUpdates(providerName, minTime, minDistance, locationListener);
                        // Uses the current fix at once instead of waiting for the first update; a
                        // null result is ignored by doWorkWithNewLocation.
                        Location location = AppUtils.getCurrentLocation(CheckInActivity.this, TAG);
                        doWorkWithNewLocation(location);
                        // The nearby fetch runs here only while receiverNewMatchRegistered is
                        // false, that is, while the receivers are not registered. The 15-second
                        // throttle and the zero-coordinate check in executeNearByList still apply.
                        if (!receiverNewMatchRegistered){
                            executeNearByList();
                        }

                    } catch (SecurityException sex) {
                        sex.printStackTrace();
                    }
                    // Runs on every grant, even when the subscription above threw a
                    // SecurityException.
                    AppUtils.checkGpsAndsaveLocationAddress(CheckInActivity.this, TAG);
                }
                break;
        }
    }

    /**
     * Executed on pause of screen
     */
    @Override
    public void onPause() {
        // Receivers are dropped while the screen is not in front; onResume registers them again.
        super.onPause();
        unregisterListner();
    }

    @Override
    public void onDestroy() {
        // The guard flags make this a no-op for the flagged receivers when onPause has already
        // run.
        super.onDestroy();
        unregisterListner();
        // The hidden wait dialog ends with the screen.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        // Exceptions anywhere in this block, including super.onResume, are swallowed and printed
        // only when DEBUG is set. A failure before registerListner leaves the receivers
        // unregistered.
        try {
            super.onResume();
            ChatService.getInstance(getApplicationContext()).enterForeground();
            // The message icon follows the unread count in the local database: any unread message
            // shows the new-message icon, none shows the plain one.
            if (AppController_Thoddy.getDBHelper().unreadAvailable() > 0) {
                setNotification();
            } else {
                offNotification();
            }
            registerListner();

        } catch (Exception ex) {
            if (AppController_Thoddy.DEBUG) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Registers all three receivers on the application context and records two of them in guard
     * flags. locationChangeReceiver has no flag, so unregisterListner drops it without checking.
     */
    private void registerListner() {

        getApplicationContext().registerReceiver(broadCastReceiver,
                new IntentFilter(Execute_Poll_ForMatchUser_Service.BROADCAST_MATCH_FOUND));
        receiverNewMatchRegistered = true;
        getApplicationContext().registerReceiver(newMessageReceived,
                new IntentFilter("newMessageReceived"));
        UpdateLastMsg_registered = true;
        getApplicationContext().registerReceiver(locationChangeReceiver,new IntentFilter("locationChanged"));
    }

    /**
     * called to unregister the listner
     */
    private void unregisterListner() {
        // The flagged receivers are unregistered only when their flag is set, and each flag is
        // cleared afterwards. locationChangeReceiver comes last. When it is not registered, its
        // exception lands in the empty catch after the flags are already updated.
        try {
            if (receiverNewMatchRegistered) {
                getApplicationContext().unregisterReceiver(broadCastReceiver);
                receiverNewMatchRegistered = false;
            }
            if (UpdateLastMsg_registered) {
                getApplicationContext().unregisterReceiver(newMessageReceived);
                UpdateLastMsg_registered = false;
            }
            getApplicationContext().unregisterReceiver(locationChangeReceiver);

        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
        // Kept for the toasts shown from the nearby-places callback.
        mContext = this;
        // Stays false until a nearby-places response succeeds, when the callback sets it to true.
        AppController_Thoddy.checked = false;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();


        edtSearch = (EditText) findViewById(R.id.edtSearch);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the hamburger icon on the toolbar to the drawer. syncState sets the icon to match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        //Navigation Header Setting
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);

            View headerView = navigationView.inflateHeaderView(R.layout.nav_header_main);
            TextView txtName = (TextView) headerView.findViewById(R.id.txtName);
            // Header name and photo come from the user-info preferences. A missing key gives an
            // empty string.
            txtName.setText(AppController_Thoddy.getSpUserInfoThoddy().getString("UserName", ""));
            ImageView imgPhoto = (CircularImageView) headerView.findViewById(R.id.imgPhoto);

            // The photo URL is profile_pic_Api_Url followed by the UserId and ".jpg". For example,
            // UserId "42" loads the base URL plus "42.jpg".
            AppController_Thoddy.getImageLoader().displayImage(getResources().getString(R.string.profile_pic_Api_Url) + AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", "") + ".jpg",
                    imgPhoto, AppController_Thoddy.getImageLoaderOptionsProfilePic());
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager_checkin);
        // The adapter is set before the tabs are linked, so setupWithViewPager can read the tab
        // titles from it.
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs_checkin);
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
        }


        // Page 0 shows the check-in title and any other page shows the happenings title. Every
        // page change hides the search field.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {

                if (i == 0) {
                    if (actionBar != null)
                        actionBar.setTitle(R.string.title_activity_checkin);
                } else {
                    if (actionBar != null)
                        actionBar.setTitle(R.string.title_happenings);

                }
                edtSearch.setVisibility(View.GONE);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });


        try {
            ChatService.getInstance(getApplicationContext());
            //To clear the open chat closing existing chatlist.
            AppController_Thoddy.getSpIsLoginThoddy().edit().putBoolean("message_adapter_message", false).commit();
            AppUtils.checkGpsAndsaveLocationAddress(CheckInActivity.this, TAG);


            //Current Location
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            long minTime = 5000;  //5 seconds
            float minDistance = 10;  //10 meters
            // Permission is requested only when both fine and coarse location are denied. The
            // result arrives in onRequestPermissionsResult under LOCATION_PERMISSION_REQUEST_CODE.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                MarshMallowPermissions.requestPermissionForLocation(this);
            } else {
                // The minimums are 5000 ms and 10 m between updates. Each fix goes through
                // doWorkWithNewLocation. No provider meets the criteria: no updates.
                String providerName = getProviderName();
                if (providerName != null)
                    locationManager.requestLocationUpdates(providerName, minTime, minDistance, locationListener);
            }

            // Clears the Google account and disconnects any client left on LoginActivity's static
            // field.
            if (LoginActivity.mGoogleApiClient != null) {
                if (AppUtils.showLogs) {
                    Log.e(TAG, "mGoogleApiClient Clearing session  " + LoginActivity.mGoogleApiClient);
                }
                Plus.AccountApi.clearDefaultAccount(LoginActivity.mGoogleApiClient);
                LoginActivity.mGoogleApiClient.disconnect();
            }
        } catch (Exception e1) {
            if (AppController_Thoddy.DEBUG) {
                e1.printStackTrace();
            }
        }

        AppController_Thoddy.getSpMatchPrefGMOOH();

        try {
            if (AppUtils.showLogs) {
                Log.v(TAG, "called");
            }
            try {

                // After 10 seconds on the main thread, marks the first entry of
                // AppController_Thoddy.dialogs as a private dialog and puts it into a local
                // Bundle. Nothing happens when the list is null or empty.
                Handler handler = new Handler();
                Runnable r = new Runnable() {

                    public void run() {
                        if (AppController_Thoddy.dialogs != null && AppController_Thoddy.dialogs.size() > 0) {
                            if (AppUtils.showLogs) {
                                Log.e(TAG, "AppController_Thoddy.dialogs.get(0)  " + AppController_Thoddy.dialogs.get(0));
                            }
                            Bundle bundle = new Bundle();
                            AppController_Thoddy.dialogs.get(0).setType(QBDialogType.PRIVATE);
                            bundle.putSerializable("dialog", AppController_Thoddy.dialogs.get(0));
                        }
                    }
                };

                handler.postDelayed(r, 10000);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The launch intent picks one of three paths. "Fun Stuff" unregisters the receivers
            // and sets gcm. "TAB_MESSAGE" unregisters them, clears the icon and opens
            // MessagesActivity. Anything else registers the receivers and fetches nearby places if
            // the network is up. Each extra is removed after use so a later read of the same
            // intent does not take that path again.
            String use_FS_gcm = getIntent().getStringExtra("Fun Stuff");

            if (use_FS_gcm != null && use_FS_gcm.equalsIgnoreCase("Fun Stuff")) {
                unregisterListner();
                getIntent().removeExtra("Fun Stuff");
                gcm = true;
            } else if (getIntent().hasExtra("TAB_MESSAGE")) {
                unregisterListner();
                getIntent().removeExtra("TAB_MESSAGE");
                offNotification();
                Intent intent = new Intent(this, MessagesActivity.class);
                startActivity(intent);
            } else {
                if (AppUtils.showLogs) {
                    Log.v(TAG, "else executeNearByList");
                }
                registerListner();
                if (AppUtils.isNetworkAvailable(this)) {
                    executeNearByList();
                } else {
                    if (AppUtils.showLogs) {
                        Log.v(TAG, "executeCheckInList no network found.");
                    }
                }
            }
            // Selects page 1, the FunFragment tab added second in setupViewPager.
            if (gcm) {
                viewPager.setCurrentItem(1);
            }
        } catch (Exception ex) {
            if (AppController_Thoddy.DEBUG) {
                ex.printStackTrace();
            }
        }
        // Starts the AppUpdater library's update check with its default settings.
        AppUpdater appUpdater=new AppUpdater(this);
        appUpdater.start();
    }

    /**
     * Static, so the 15-second throttle spans every instance of this screen: a new CheckInActivity
     * opened soon after a fetch will not fetch again.
     */
    public static long lastRun = 0;

    /**
     * To get Near about place list from server
     */
    private void executeNearByList() {
        // Returns when the last run was under 15000 ms ago. Example: lastRun 100000 and now 110000
        // gives 10000, so it returns; at 116000 the gap is 16000 and the fetch goes ahead.
        if (lastRun > 0 && (new Date().getTime() - lastRun) < 15000) {
            return;
        }
        // A zero latitude or longitude counts as no fix yet. The fetch then waits for the next
        // call, such as the one from locationChangeReceiver after the first accepted fix.
        if (AppController_Thoddy.latitude == 0 || AppController_Thoddy.longitude == 0) {
            return;
        }
        // The time is recorded before the request, so a failed request also blocks retries for 15
        // seconds.
        lastRun = new Date().getTime();
        try {
            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.txt_please_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Exception ex) {
            if (AppController_Thoddy.DEBUG) {
                ex.printStackTrace();
            }
        }

        Mixle mixle = Mixle.getInstance(this);

        //To get the near by places of a given place list from the server
        mixle.getNearbyPlaces(AppController_Thoddy.latitude, AppController_Thoddy.longitude, new ApiResponse<ArrayList<Place>>() {
            @Override
            public void done(boolean success, ArrayList<Place> responseAsList) {
                if (success) {
                    AppController_Thoddy.checkInList.clear();
                    if (responseAsList.size() == 0) {
                        Toast.makeText(mContext, "No nearby locations found.", Toast.LENGTH_LONG).show();
                    } else {
                        AppController_Thoddy.checkInList.addAll(responseAsList);
                    }
                    AppController_Thoddy.checked = true;
                    // Setting the adapter sends the pager back to page 0, so a gcm launch selects
                    // page 1 again.
                    viewPager.setAdapter(adapter);
                    if (gcm) {
                        viewPager.setCurrentItem(1);
                    }
                    // hide keeps the instance, so the next executeNearByList call shows the same
                    // dialog again.
                    progressDialog.hide();
                } else {
                    progressDialog.hide();
                    Toast.makeText(mContext, "Error retrieving nearby locations.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }





    /**
     * True while broadCastReceiver is registered. It stops unregisterListner from unregistering it
     * twice and decides whether onRequestPermissionsResult fetches.
     */
    boolean receiverNewMatchRegistered;
    /**
     * True while newMessageReceived is registered; unregisterListner clears it.
     */
    boolean UpdateLastMsg_registered;
    /**
     * Every "locationChanged" broadcast triggers a nearby fetch, subject to the throttle and the
     * zero-coordinate check in executeNearByList.
     */
    private BroadcastReceiver locationChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            executeNearByList();
        }
    };

    private BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getExtras() != null) {
                    // Reads the matched user id from the match-found broadcast into the
                    // matched_user_id field.
                    matched_user_id = intent.getStringExtra("matched_user_id");
                    if (matched_user_id != null && !matched_user_id.equals("") && !matched_user_id.equalsIgnoreCase("null")) {
                    }
                }
            } catch (Exception ex) {
                if (AppController_Thoddy.DEBUG) {
                    ex.printStackTrace();
                }
            }
        }
    };
    //set NOTIFICATION

    private BroadcastReceiver newMessageReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                setNotification();
            } catch (Exception ex) {
                if (AppController_Thoddy.DEBUG) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * With more than one menu item the icon goes on index 1, otherwise on index 0. For example, a
     * menu of two items marks the second one.
     */
    private void setNotification() {
        if (menu != null) {
            if (menu.size() > 1) {
                menu.getItem(1).setIcon(getResources().getDrawable(R.mipmap.ic_new_notification2));
            } else {
                menu.getItem(0).setIcon(getResources().getDrawable(R.mipmap.ic_new_notification2));
            }
        }
    }

    /**
     * Restores the plain message icon, choosing the item by the same index rule as
     * setNotification.
     */
    private void offNotification() {
        if (menu != null) {
            if (menu.size() > 1) {
                menu.getItem(1).setIcon(getResources().getDrawable(R.mipmap.ic_new_notification1));
            } else {
                menu.getItem(0).setIcon(getResources().getDrawable(R.mipmap.ic_new_notification1));
            }
        }
    }

    /**
     * Sends a text through SmsManager with sent and delivered PendingIntents and registers a
     * receiver for each result action on the activity context. Exceptions are printed only when
     * DEBUG is set.
     */
    private void sendSMS(String phoneNumber, String message) {
        try {
            String SENT = "SMS_SENT";
            String DELIVERED = "SMS_DELIVERED";
            if (AppUtils.showLogs) {
                Log.v(TAG, " sendSMS phoneNumber  " + phoneNumber + "\nmessage   " + message);
            }
            PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), 0);
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    try {
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                break;


                        }
                    } catch (Exception ex) {
                        if (AppController_Thoddy.DEBUG) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, new IntentFilter(SENT));
            //---when the SMS has been delivered---
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    // RESULT_OK and RESULT_CANCELED each show a toast; any other result code shows
                    // nothing.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Toast.makeText(CheckInActivity.this, "Message delivered",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case Activity.RESULT_CANCELED:
                            Toast.makeText(CheckInActivity.this, "Message not delivered",
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }, new IntentFilter(DELIVERED));

            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
        } catch (Exception ex) {
            if (AppController_Thoddy.DEBUG) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Set tabs
     *
     * @param viewPager
     */
    private void setupViewPager(ViewPager viewPager) {
        // WhereFragment goes at index 0 and FunFragment at index 1. onPageSelected's titles and
        // the gcm jump to page 1 depend on this order.
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        Fragment ft = new WhereFragment();
        adapter.addFragment(ft, getString(R.string.checkin_tab1));
        Fragment ft1 = new FunFragment();
        adapter.addFragment(ft1, getString(R.string.checkin_tab2));
        viewPager.setAdapter(adapter);
    }

    private Context mContext;

    /**
     * Back closes an open drawer first, then hides a visible search field, and only then asks
     * before finishing.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (edtSearch.getVisibility() == View.VISIBLE) {
                if (actionBar != null) {
                    // The title goes back to happenings only when the search text is empty;
                    // otherwise the current title stays.
                    if (edtSearch.getText().toString().contentEquals("")) {
                        actionBar.setTitle(R.string.title_happenings);
                    }
                }
                edtSearch.setVisibility(View.GONE);
            } else {
                new AlertDialog.Builder(this)
                        .setMessage("Are you sure you want to exit?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.action_cancel, null).show();

            }
        }
    }

    /**
     * The menu is stored before the unread check so that setNotification and offNotification can
     * reach its items. The same check in onResume may have run before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message, menu);
        this.menu = menu;
        if (AppController_Thoddy.getDBHelper().unreadAvailable() > 0) {
            setNotification();
        } else {
            offNotification();
        }
        return true;
    }

    /**
     * The message action clears the new-message icon before opening MessagesActivity. Other items
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.action_message) {
            offNotification();
            Intent intent = new Intent(this, MessagesActivity.class);
            startActivity(intent);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Home does nothing. Profile opens ProfileActivity and finishes this screen, while Settings
     * leaves it on the back stack. Logout asks first and then calls AppUtils.logout. The drawer is
     * closed after every item, and returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_home) {
        } else if (id == R.id.nav_profile) {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_logout) {
            new AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to logout?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                AppUtils.logout(CheckInActivity.this);
                            } catch (Exception ex) {
                                if (AppController_Thoddy.DEBUG) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, null).show();

        }

        // Looks up the drawer again by id before closing it.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;


    }

    /**
     * Each of the first three cards takes the matching index, 0 to 2, from checkInList, so that
     * list must hold at least that many entries. The fourth card clears the place and opens
     * CheckInMoreActivity at list position 3.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnSkip:
                // Skip checks in at the home place from Place.home, with no password.
                AppController_Thoddy.place = Place.home();
                executeCheckin(null);
                break;
            case R.id.cardview1:
                AppController_Thoddy.place = AppController_Thoddy.checkInList.get(0);
                // Protected or info-sharing places go through the dialog first; fail is false, so
                // the place's own message is shown.
                if (AppController_Thoddy.place.isProtected()||AppController_Thoddy.place.isShareInfo()) {
                    showPasswordDialog(AppController_Thoddy.place, false);
                } else {
                    executeCheckin(null);
                }
                break;
            case R.id.cardview2:
                AppController_Thoddy.place = AppController_Thoddy.checkInList.get(1);
                if (AppController_Thoddy.place.isProtected()||AppController_Thoddy.place.isShareInfo()) {
                    showPasswordDialog(AppController_Thoddy.place, false);
                } else {
                    executeCheckin(null);
                }
                break;
            case R.id.cardview3:
                AppController_Thoddy.place = AppController_Thoddy.checkInList.get(2);
                if (AppController_Thoddy.place.isProtected()||AppController_Thoddy.place.isShareInfo()) {
                    showPasswordDialog(AppController_Thoddy.place, false);
                } else {
                    executeCheckin(null);
                }
                break;
            case R.id.cardview4:
                AppController_Thoddy.place = null;
                Intent intent = new Intent(this, CheckInMoreActivity.class);
                intent.putExtra("skip", 1);
                intent.putExtra("checkInListPosition", 3);
                startActivity(intent);
                finish();
                break;
            default:
                Intent intent1 = new Intent(this, ThoughtsActivity.class);
                startActivity(intent1);
                finish();
        }
    }

    /**
     * Every exit from this screen drops the receivers and plays the same slide animation used on
     * entry.
     */
    @Override
    public void finish() {
        super.finish();
        unregisterListner();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
    }

    /**
     * True while the password dialog is open; it is cleared on cancel, dismiss or confirm.
     */
    boolean pwDialog = false;


    /**
     * The title and message come from the place, and fail=true swaps the message for the
     * incorrect-password text. The password field is added only for protected places. An
     * info-sharing place that is not protected gets a confirm step with no field, and confirming
     * checks in with a null passkey.
     */
    private void showPasswordDialog(final Place place, Boolean fail) {
        pwDialog = true;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        String title, msg;
            title = place.getDialogTitle();
            msg = place.getDialogMsg();
        // Setting Dialog Title
        alertDialog.setTitle(title);
        if (fail) {
            // Setting Dialog Message
            alertDialog.setMessage("Incorrect password. Please try again.");
        } else {
            // Setting Dialog Message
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

        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        // Full width with weight 1, so the field fills the dialog's content area inside the padded
        // layout.
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        final EditText input = new EditText(this);
        input.setSingleLine();
        input.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        input.setTransformationMethod(new PasswordTransformationMethod());
        input.setPadding(0, 20, 0, 30);
        input.setLayoutParams(params);
        if (place.isProtected()) {
            ll.addView(input);
        }


        ll.setPadding(60, 20, 60, 0);

        alertDialog.setView(ll);

        // Setting Positive "Confirm" Button
        alertDialog.setPositiveButton("Confirm",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pwDialog = false;
                        if (place.isProtected()) {
                            if (input.getText().toString().trim().length() > 0) {
                                executeCheckin(input.getText().toString());
                            } else {
                                input.setError("Please enter password");
                                input.requestFocus();
                            }
                        } else {
                            executeCheckin(null);
                        }
                    }
                });

        // Setting Negative "Cancel" Button
        alertDialog.setNegativeButton(R.string.action_cancel, null);

        // Showing Alert Message
        final AlertDialog dialog = alertDialog.create();
        // For protected places the confirm button starts disabled once the dialog is shown,
        // because the button exists only after show.
        if (place.isProtected()) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            });
        }
        // Confirm is enabled only while the trimmed text is non-empty. For example, "  " keeps it
        // disabled and " a" enables it.
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (input.getText().toString().trim().length() > 0) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Opens the soft keyboard together with the dialog so the password can be typed at once.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();


    }

    /**
     * Posts AppController_Thoddy.place and the shared coordinates to the checkin endpoint on a
     * background thread. The progress dialog is shown before the request and dismissed in
     * onPostExecute, and the status code in the reply picks the next step.
     */
    private void executeCheckin(final String passkey) {
        try {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    try {
                        if (progressDialog != null) {
                            if (!progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                        } else {
                            progressDialog = new ProgressDialog(CheckInActivity.this);
                            progressDialog.setMessage(getResources().getString(R.string.txt_please_wait));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }

                    } catch (Exception ex) {
                        if (AppController_Thoddy.DEBUG) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                protected String doInBackground(Void... params) {
                    String resultData = "";
                    try {

                        JSONObject jsonObject = new JSONObject();

                        // On a fresh JSONObject each accumulate call sets a single value, just as
                        // put would.
                        jsonObject.accumulate("place_id", AppController_Thoddy.place.getId());

                        jsonObject.accumulate("latitude", AppController_Thoddy.latitude);

                        jsonObject.accumulate("longitude", AppController_Thoddy.longitude);
                        // The passkey is sent only for protected places and only when it is
                        // non-empty, so a null passkey from the skip or non-protected paths is
                        // left out.
                        if (AppController_Thoddy.place.isProtected() && !StringUtils.isEmpty(passkey)) {
                            jsonObject.accumulate("passkey", passkey);
                        }
                        // The request body is the JSON text, and the URL is the Api_Url resource
                        // with "checkin" appended.
                        resultData = AppUtils.callWebServicePostWithToken(jsonObject.toString(), getResources().getString(R.string.Api_Url) + "checkin", TAG);

                    } catch (Exception ex) {
                        if (AppController_Thoddy.DEBUG) {
                            ex.printStackTrace();
                        }
                        // null tells onPostExecute that the request failed, not the session.
                        return null;
                    }
                    return resultData;
                }

                @Override
                protected void onPostExecute(String resultData) {
                    try {
                        // Dismiss the progressDialog after getting the check-in response
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                        // A failed request (null) shows the network alert, an empty response
                        // logs the user out, and a response without a status key does nothing.
                        if (resultData == null) {
                            AppUtils.alertDialog(CheckInActivity.this, getResources().getString(R.string.txt_networkAlert));
                        } else if (!resultData.equals("")) {
                            JSONObject obj = new JSONObject(resultData);
                            if (obj.has("status")) {
                                // getString also accepts a numeric status. A non-numeric one
                                // throws NumberFormatException, which the catch below swallows, so
                                // nothing follows.
                                int status = Integer.parseInt(obj.getString("status"));
                                switch (status) {
                                    // Status 1000 continues with the thoughts list, 6010 reopens
                                    // the password dialog with the incorrect-password message, and
                                    // any other status shows the error dialog.
                                    case 1000:
                                        getThoughtsListResult(resultData);
                                        break;
                                    case 6010:
                                        showPasswordDialog(AppController_Thoddy.place, true);
                                        break;
                                    default:
                                        dialogForError("Error checking in. Please try again.", "Error");
                                }
                            }
                        } else {
                            AppUtils.logout(CheckInActivity.this);
                        }
                    } catch (Exception ex) {
                        if (AppController_Thoddy.DEBUG) {
                            ex.printStackTrace();
                        }
                    }
                }
            }.execute(null, null, null);


        } catch (Exception ex) {
            if (AppController_Thoddy.DEBUG) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * To get the list of thoughts
     *
     * @param resultData
     */
    private void getThoughtsListResult(String resultData) {
        try {
            // Dismiss the progressDialog after getting the check-in response
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            if (AppUtils.showLogs) {
                Log.e(TAG, "getThoughtsListResult..resultData.." + resultData);
            }

            JSONObject data = new JSONObject(resultData);
            //This method will be getting the thoughts list from the server
            JSONArray jsonArray = data.getJSONArray("thoughts");

            AppController_Thoddy.thoughtsList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ThoughtName", "" + jsonArray.getJSONObject(i).get("name").toString());
                map.put("ThoughtId", "" + jsonArray.getJSONObject(i).get("id").toString());
                map.put("ThoughtCount", "" + jsonArray.getJSONObject(i).get("count").toString());
                AppController_Thoddy.thoughtsList.add(map);
            }
            if (AppUtils.showLogs) {
                Log.e(TAG, "thoughtsList..." + AppController_Thoddy.thoughtsList);
            }
            if (AppController_Thoddy.thoughtsList.size() > 0) {
                Intent intent = new Intent(this, ThoughtsActivity.class);
                /*-------------------------bar_ad------------------------------ */
                //Object type difference in advertisement
                if (!data.getString("thoughtad").trim().equals("false")) {
                    if (data.getJSONObject("thoughtad") != null) {
                        JSONObject bar_obj = data.getJSONObject("thoughtad");
                        Log.v(TAG, "" + bar_obj);
                        String image = bar_obj.getString("image");
                        String link = bar_obj.getString("link");
                        String id = bar_obj.getString("id");
                        intent.putExtra("ad_image", image);
                        intent.putExtra("ad_link", link);
                        intent.putExtra("ad_id", id);
                    }
                }
                // Full-screen ad extras are added only when "advertisements" holds exactly one
                // entry. Its timeout, id and delay strings must parse as ints, or the whole
                // hand-off is skipped by the catch.
                if (!data.getString("advertisements").trim().equals("false")) {//Fullscreen advertisements
                    if (data.getJSONArray("advertisements") != null) {
                        JSONArray jsonArray2 = data.getJSONArray("advertisements");
                        if (jsonArray2.length() == 1) {
                            JSONObject banner_obj = jsonArray2.getJSONObject(0);
                            String image_full = banner_obj.getString("banner");
                            String link_full = banner_obj.getString("url");
                            int time = Integer.parseInt(banner_obj.getString("timeout"));
                            int id = Integer.parseInt(banner_obj.getString("id"));
                            int adDelay = Integer.parseInt(banner_obj.getString("delay"));

                            intent.putExtra("fs_image", image_full);
                            intent.putExtra("fs_link", link_full);
                            intent.putExtra("fs_id", id);
                            intent.putExtra("fs_timeout", time);
                            intent.putExtra("fs_adDelay", adDelay);
                        }
                    }
                }
                startActivity(intent);
                finish();

            }
        } catch (Exception ex) {
            if (AppController_Thoddy.DEBUG) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * The dialog cannot be cancelled. OK starts a new CheckInActivity and finishes this one, so
     * the user retries from a fresh screen that fetches its nearby list again.
     */
    private void dialogForError(String message, String title) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(CheckInActivity.this, CheckInActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            alertDialog.show();
        } catch (Exception ex) {
            if (AppController_Thoddy.DEBUG) {
                ex.printStackTrace();
            }
        }
    }

}
