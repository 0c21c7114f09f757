/*
 * Starts the app and routes the user to the right first screen. If there is no network it shows an
 * alert and waits for a connectivity broadcast. Once online, it stores the app version and
 * registers for GCM once. If GPS is off, it offers location settings and resumes in
 * onActivityResult; otherwise it saves the location and routes a logged-in user to check-in or
 * messages, or anyone else to login. Routing runs after a two-second wait on a worker thread, and
 * the splash then finishes. networkreceiver_bool and networkreceiver_paused track the receiver
 * across pause and resume.
 */
package com.norvarix.thoddy.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.quickblox.ChatService;
import com.norvarix.thoddy.quickblox.PlayServicesHelper;
import com.norvarix.thoddy.service.Execute_Poll_ForMatchUser_Service;
import com.norvarix.thoddy.utils.AppUtils;
import com.norvarix.thoddy.utils.MarshMallowPermissions;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quickblox.core.helper.StringUtils;

import static com.norvarix.thoddy.AppController_Thoddy.DEBUG;

public class SplashActivity extends AppCompatActivity {
    String TAG = "SplashScreen_Activity";
    /**
     * Holds the delayed location-settings dialog task so that onDestroy can remove it if the
     * screen closes within the one-second delay.
     */
    Handler handler;
    Runnable runnable;

    Dialog dialog;
    /**
     * Assigned five seconds after a logged-in user is routed onward; nothing else in this class
     * reads it.
     */
    private PlayServicesHelper playServicesHelper;

    /**
     * True only while networkreceiver is registered, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    boolean networkreceiver_bool;
    /** Set when onPause unregisters networkreceiver while the flow waits for a network. */
    boolean networkreceiver_paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // get UserId from preference store
        AppController_Thoddy.USERID = AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", "");

        try {
            if (AppUtils.showLogs)
                Log.v(TAG, "called");

            // Offline launches do not run the startup sequence here; networkreceiver runs it
            // later, once a usable connection appears.
            if (AppUtils.isNetworkAvailable(this)) {
                executeSplashScreen();
            } else {
                try {
                    AppUtils.alertDialog(this, getResources().getString(R.string.txt_networkAlert));
                    registerReceiver(networkreceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    // Set only after registerReceiver returns, so a failed registration leaves the
                    // flag false and onPause skips unregistering.
                    networkreceiver_bool = true;
                } catch (Exception e) {
                    if (DEBUG)
                        e.printStackTrace();
                }
            }
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Still waiting for a network: listen again for the one that onPause stopped.
        if (networkreceiver_paused) {
            // Cleared before registering, so a second onResume without a pause in between does not
            // register the receiver twice.
            networkreceiver_paused = false;
            registerReceiver(networkreceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            networkreceiver_bool = true;
        }
    }

    /**
     * The first qualifying connectivity broadcast unregisters the receiver and runs
     * executeSplashScreen, once; onPause also unregisters it.
     */
    private BroadcastReceiver networkreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = conMan.getActiveNetworkInfo();
                    // getActiveNetworkInfo returns null when no network is active, so broadcasts
                    // about a lost connection are ignored.
                    if (netInfo != null) {
                        // Only Wi-Fi or mobile connections qualify, and isNetworkAvailable must
                        // still agree before the sequence starts.
                        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            if (AppUtils.isNetworkAvailable(SplashActivity.this)) {
                                // Unregisters before starting the sequence, so later connectivity
                                // broadcasts cannot run executeSplashScreen a second time;
                                // clearing the flag makes onPause skip this receiver.
                                unregisterReceiver(this);
                                networkreceiver_bool = false;
                                executeSplashScreen();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (DEBUG)
                    e.printStackTrace();
            }
        }
    };

    private void executeSplashScreen() {
        try {
            AppUtils.generateSHA(getApplicationContext(), getApplicationContext().getPackageName(), TAG);
            // Version data is written before any branch, so both preference stores hold it
            // whichever way routing goes.
            saveVersionCode();

            // register Gcm registration id
            if (AppUtils.isNetworkAvailable(this) && AppController_Thoddy.getSpIsFirstInstallThoddy().getString("gcm_deviceId", "").equals("")) {
                if (AppUtils.checkPlayServices(this, TAG)) {
                    // Runs on a background task, so routing below continues without waiting for
                    // the registration id.
                    registerGcmInBackground();
                } else {
                    if (AppUtils.showLogs)
                        Log.v(TAG, "No valid Google Play Services APK found.");
                }
            }

            // With GPS off, routing pauses until the user returns from location settings
            // (onActivityResult) or a location permission is granted (onRequestPermissionsResult).
            if (!AppUtils.isGpsOn(this)) {
                showGPSHomeCustomDialogWithThread();
            } else {
                if (AppUtils.showLogs)
                    Log.v(TAG, "checkGpsAndsaveLocationAddress called");
                AppUtils.checkGpsAndsaveLocationAddress(SplashActivity.this, TAG);
                moveNextScreen();
            }
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }

    private void saveVersionCode() {
        try {
            // save version code in sharedPreference.
            AppController_Thoddy.getSpIsFirstInstallThoddy().edit().putString("appVersionCode", AppUtils.getAppVersionCode(this) + "")
                    .putString("appVersionName", AppUtils.getAppVersionName(this)).commit();

            AppController_Thoddy.getSpUserInfoThoddy().edit().putString("appVersionCode", AppUtils.getAppVersionCode(this) + "")
                    .putString("appVersionName", AppUtils.getAppVersionName(this)).commit();

            if (AppUtils.showLogs)
                Log.v(TAG, "appVersionCode called : " + AppController_Thoddy.getSpIsFirstInstallThoddy().getString("appVersionCode", ""));
            if (AppUtils.showLogs)
                Log.v(TAG, "appVersionName called : " + AppController_Thoddy.getSpIsFirstInstallThoddy().getString("appVersionName", ""));
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }

    private void registerGcmInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(SplashActivity.this);
                    // A blocking network call, which is why it runs in doInBackground; the sender
                    // id comes from a string resource.
                    String regid = gcm.register(getResources().getString(
                            R.string.gcm_regId));
                    // If register throws, nothing is stored, so gcm_deviceId stays empty and the
                    // next online launch tries again.
                    storeGcmregistrationId(SplashActivity.this, regid.toString());
                } catch (Exception e) {
                    if (DEBUG)
                        e.printStackTrace();
                }
                // The result is ignored; onPostExecute only logs.
                return "";
            }

            @Override
            protected void onPostExecute(String resultData) {
                if (AppUtils.showLogs)
                    Log.v(TAG, "registerGcmInBackground onPostExecute called");
            }
        }.execute(null, null, null);
    }

    private void storeGcmregistrationId(Context context, String registrationID) {
        try {
            if (AppUtils.showLogs)
                Log.v(TAG, "storeGcmDeviceId() registrationID..." + registrationID);
            // executeSplashScreen reads this key to decide whether to register again.
            AppController_Thoddy.getSpIsFirstInstallThoddy().edit().putString("gcm_deviceId", registrationID).commit();
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }

    private void moveNextScreen() {
        try {
            // Both the login flag and a non-empty stored UserId are required; if either is
            // missing, the user goes to LoginActivity.
            if (AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_Login", false) && !StringUtils.isEmpty(AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", ""))) {
                if (AppUtils.showLogs)
                    Log.v(TAG, "user is logined...");
                // call Execute_Poll_ForMatchUser_Service for eventing polling callback
                if (!AppUtils.isMyServiceRunning(Execute_Poll_ForMatchUser_Service.class, this)) {
                    if (AppUtils.showLogs)
                        Log.v(TAG, "if to run Execute_Poll_ForMatchUser_Service");
                    startService(new Intent(SplashActivity.this, Execute_Poll_ForMatchUser_Service.class));
                } else {
                    if (AppUtils.showLogs)
                        Log.v(TAG, "else to not run Execute_Poll_ForMatchUser_Service");
                }
                ChatService.getInstance(getApplicationContext()).getDialogs();
                // These locals shadow the handler and runnable fields, so onDestroy's
                // removeCallbacks does not cancel this five-second task.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        playServicesHelper = new PlayServicesHelper(SplashActivity.this);
                    }
                };
                handler.postDelayed(runnable, 5000);
                AppController_Thoddy.logged_in = true;

                Intent intent;
                // A launch intent with TAB_MESSAGE opens MessagesActivity and passes DIALOG_ID on
                // to it; any other launch opens CheckInActivity.
                if (getIntent().hasExtra("TAB_MESSAGE")) {
                    intent = new Intent(this, MessagesActivity.class);
                    intent.putExtra("DIALOG_ID", getIntent().getStringExtra("DIALOG_ID"));
                } else
                    intent = new Intent(this, CheckInActivity.class);

                String fun_stuff = getIntent().getStringExtra("Fun Stuff");
                // The null check comes first because getStringExtra returns null when the extra is
                // absent; "Fun Stuff" in any case is passed on in its fixed spelling.
                if (fun_stuff != null && fun_stuff.equalsIgnoreCase("Fun Stuff"))
                    intent.putExtra("Fun Stuff", "Fun Stuff");
                startSplash(intent);
            } else {
                if (AppUtils.showLogs)
                    Log.v(TAG, "user is not logined...");
                startSplash(new Intent(this, LoginActivity.class));
            }
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }

    private void startSplash(final Intent intent) {
        try {
            // A plain Thread is used, so the two-second wait does not block the main thread.
            Thread splashThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // wait needs the monitor of the Thread object itself. Nothing calls
                        // notify, so the wait ends when 2000 ms run out, or early if the thread is
                        // interrupted, which the catch logs before continuing.
                        synchronized (this) {
                            // Wait given period of time
                            wait(2000);
                        }
                    } catch (Exception e) {
                        if (DEBUG)
                            e.printStackTrace();
                    }

                    // Logs the location fields, which the location-saving call earlier in the flow
                    // may have filled.
                    if (AppUtils.showLogs)
                        Log.v(TAG, "longitude.." + AppController_Thoddy.latitude);
                    if (AppUtils.showLogs)
                        Log.v(TAG, "longitude.." + AppController_Thoddy.longitude);
                    if (AppUtils.showLogs)
                        Log.v(TAG, "city.." + AppController_Thoddy.city);
                    if (AppUtils.showLogs)
                        Log.v(TAG, "state.." + AppController_Thoddy.state);
                    if (AppUtils.showLogs)
                        Log.v(TAG, "country.." + AppController_Thoddy.country);
                    if (AppUtils.showLogs)
                        Log.v(TAG, "mAddress.." + AppController_Thoddy.mAddress);
                    if (AppUtils.showLogs)
                        Log.v(TAG, "full_address.." + AppController_Thoddy.full_address);

                    startActivity(intent);
                    // Finishing removes the splash from the back stack, so Back on the next screen
                    // does not return here.
                    finish();
                }
            };

            splashThread.start();
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Its value, 101, is also the code used for the location settings request handled in
            // onActivityResult. Only the first permission's result is checked.
            case MarshMallowPermissions.LOCATION_PERMISSION_REQUEST_CODE:
                // An empty grantResults means the request was interrupted; in that case, or on
                // denial, routing does not run from here.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (AppUtils.showLogs)
                        Log.v(TAG, "checkGpsAndsaveLocationAddress called");
                    AppUtils.checkGpsAndsaveLocationAddress(SplashActivity.this, TAG);
                    moveNextScreen();
                }
                break;
            default:
                break;
        }
    }

    private void showGPSHomeCustomDialogWithThread() {
        try {
            // Kept in fields, unlike moveNextScreen's locals, so that onDestroy can cancel the
            // dialog before it appears.
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this, R.style.CustomDialogTheme);
                        alertDialog.setMessage(getResources().getString(R.string.dialog_txt_location));
                        // The dialog cannot be dismissed by Back or an outside tap. Cancel has no
                        // listener, so it only closes the dialog without routing.
                        alertDialog.setCancelable(false);

                        alertDialog.setNegativeButton(R.string.action_cancel, null);
                        alertDialog.setPositiveButton(
                                R.string.dialog_txt_go_settings, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        // Request code 101 is the value onActivityResult matches
                                        // before resuming the flow.
                                        startActivityForResult(intent, 101);
                                    }
                                }
                        );
                        alertDialog.show();
                    } catch (Exception e) {
                        if (DEBUG)
                            e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (AppUtils.showLogs)
                Log.v(TAG, "onActivityResult requestCode.." + requestCode);
            if (AppUtils.showLogs)
                Log.v(TAG, "onActivityResult resultCode.." + resultCode);
            // resultCode is not used here; the GPS state is checked directly, so the flow resumes
            // only if location was actually switched on.
            if (AppUtils.isGpsOn(this) && requestCode == 101) {
                if (AppUtils.showLogs)
                    Log.v(TAG, "onActivityResult result ok and location on ");
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (AppUtils.showLogs)
                    Log.v(TAG, "onActivityResult checkGpsAndsaveLocationAddress called");
                AppUtils.checkGpsAndsaveLocationAddress(SplashActivity.this, TAG);
                moveNextScreen();
            }
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Nothing to undo when the receiver is not registered, for example after it has
            // already fired or on an online launch.
            if (!networkreceiver_bool) {
                return;
            }
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
            return;
        }

        try {
            unregisterReceiver(networkreceiver);
            networkreceiver_bool = false;
            // Marks the receiver for re-registration in onResume, so the screen keeps waiting for
            // a network after coming back to the foreground.
            networkreceiver_paused = true;

            if (AppUtils.showLogs)
                Log.v(TAG, "Unregistered broacast receiver");
        } catch (Exception e) {
            //nothing to catch
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            // cancel pending location dialog
            if (handler != null && runnable != null)
                handler.removeCallbacks(runnable);
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }
}
