/*
 * Runs sign-in as a chain of callbacks. The button connects mGoogleApiClient, and onConnected
 * passes the account to executeLogin. Its AsyncTask posts on a background thread and, back on the
 * UI thread, either saves the session and moves on or disconnects and shows an error. saveSession
 * writes three preference files and then mirrors the session into AppController_Thoddy and
 * AppUtils, so later requests in this process carry the new credentials. The success and failure
 * paths both dismiss the progress dialog.
 */
package com.norvarix.thoddy.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.service.Execute_Poll_ForMatchUser_Service;
import com.norvarix.thoddy.utils.AppUtils;

import org.json.JSONObject;

/**
 * Sign-in screen: its one button signs in with the device's Google account through
 * mGoogleApiClient, sends the account's email and name to the login call, keeps the session in
 * the preferences the app reads, and opens the profile editor for a new user or check-in for a
 * known one. A failed sign-in or login shows an error and stays here.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Used as the log tag and passed to callWebServicePostWithToken.
     */
    String TAG = "LoginActivity";
    /**
     * Static so that CheckInActivity can clear the account and disconnect once signed in.
     */
    public static GoogleApiClient mGoogleApiClient;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.btnSignIn).setOnClickListener(this);

        // The client is built here but connected only on a click, so nothing touches the account
        // until the user taps.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onClick(View v) {
        // The network is checked before the progress dialog opens, so going offline never leaves a
        // dialog up.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.alertDialog(this, getResources().getString(R.string.txt_networkAlert));
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.txt_please_wait));
        // The dialog cannot be cancelled, which blocks a second tap while a sign-in is running.
        progressDialog.setCancelable(false);
        progressDialog.show();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The account name is sent as the email field.
        executeLogin(Plus.AccountApi.getAccountName(mGoogleApiClient), Plus.PeopleApi.getDisplayName(mGoogleApiClient));
    }

    @Override
    public void onConnectionFailed() {
        showError(R.string.txt_no_google_account);
    }

    private void showError(int message) {
        // Dismisses only a dialog that is showing, because showError also runs on paths where no
        // dialog was opened or it was already dismissed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        AppUtils.alertDialog(this, getResources().getString(message));
    }

    /**
     * Posts {email, name} to "login"; status "1000" carries the user ("me"), whether it is new,
     * and its match preferences.
     */
    private void executeLogin(final String email, final String name) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("email", email);
                    jsonObject.put("name", name);
                    // Any exception returns "". onPostExecute then fails to parse that as JSON and
                    // takes the failure path.
                    return AppUtils.callWebServicePostWithToken(jsonObject.toString(), getResources().getString(R.string.Api_Url) + "login", TAG);
                } catch (Exception e) {
                    if (AppController_Thoddy.DEBUG)
                        e.printStackTrace();
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String resultData) {
                try {
                    JSONObject jsonObject = new JSONObject(resultData);
                    // Any status other than "1000", or a missing status, falls through to the
                    // disconnect and the error.
                    if (jsonObject.getString("status").equals("1000")) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        // The session is saved before moving on, so the next screen reads the new
                        // user. If saveSession throws, the catch runs and the failure path
                        // follows.
                        saveSession(jsonObject);
                        moveNextScreen(jsonObject.optBoolean("new"));
                        return;
                    }
                } catch (Exception e) {
                    if (AppUtils.showLogs)
                        Log.v(TAG, "login failed: " + resultData);
                }
                // Disconnecting lets the next tap connect afresh, so onConnected fires again.
                mGoogleApiClient.disconnect();
                showError(R.string.txt_login_failed);
            }
        }.execute();
    }

    private void saveSession(JSONObject answer) throws Exception {
        // A missing key throws JSONException. A field missing from me stops before the user file
        // is committed. A field missing from preferences fails after the user and login files are
        // already committed.
        JSONObject me = answer.getJSONObject("me");
        JSONObject preferences = answer.getJSONObject("preferences");
        // optBoolean returns false when "new" is absent, so the user is treated as known.
        boolean newUser = answer.optBoolean("new");
        String userId = me.getString("id");
        String token = me.getString("token");

        // ProfileActivity reads UserNew as a string and profedit as a boolean: both send a new
        // user into the profile editor once.
        AppController_Thoddy.getSpUserInfoThoddy().edit()
                .putString("UserId", userId)
                .putString("Usertoken", token)
                .putString("UserName", me.getString("name"))
                .putString("UserGender", me.getString("gender"))
                .putString("UserAge", me.getString("age"))
                .putString("UserBirthday", me.getString("birthday"))
                .putString("UserDescription", me.getString("description"))
                .putString("UserNew", String.valueOf(newUser))
                .putBoolean("profedit", newUser)
                .commit();
        // is_Login, together with the UserId stored above, is what AppController_Thoddy.onCreate
        // checks to restore the session on the next start.
        AppController_Thoddy.getSpIsLoginThoddy().edit()
                .putBoolean("is_Login", true)
                .putBoolean("is_user_first_logged_in", true)
                .commit();
        AppController_Thoddy.getSpmatchPrefThoddy().edit()
                .putString("Gender", preferences.getString("gender"))
                .putString("AgeMin", preferences.getString("agemin"))
                .putString("AgeMax", preferences.getString("agemax"))
                .putString("Distance", preferences.getString("distance"))
                .commit();

        // These lines set in memory what onCreate would restore on the next start, so this process
        // works without a restart.
        AppController_Thoddy.USERID = userId;
        AppController_Thoddy.logged_in = true;
        AppUtils.base64EncodedCredentials = "Basic "
                + Base64.encodeToString((userId + ":" + token).getBytes(), Base64.NO_WRAP);
        // Refills messageList with the new user's conversations.
        AppController_Thoddy.loadMessageList();
    }

    /**
     * Starts the match poll as SplashActivity does for a signed-in user, then opens the profile
     * editor (new user) or check-in, passing on a "Fun Stuff" extra.
     */
    private void moveNextScreen(boolean newUser) {
        // The poll service is started only when it is not already running.
        if (!AppUtils.isMyServiceRunning(Execute_Poll_ForMatchUser_Service.class, this))
            startService(new Intent(this, Execute_Poll_ForMatchUser_Service.class));

        Intent intent = new Intent(this, newUser ? ProfileActivity.class : CheckInActivity.class);
        String fun_stuff = getIntent().getStringExtra("Fun Stuff");
        // The extra is forwarded only when its value matches "Fun Stuff" ignoring case, and it is
        // always passed on in exactly that case.
        if (fun_stuff != null && fun_stuff.equalsIgnoreCase("Fun Stuff"))
            intent.putExtra("Fun Stuff", "Fun Stuff");
        startActivity(intent);
        // Finishing removes sign-in from the back stack.
        finish();
    }
}
