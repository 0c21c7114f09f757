/*
 * Shows the settings screen with an up-navigating toolbar and routes taps on its cards, by view
 * id, to other screens, a plain-text share chooser or a feedback dialog. Each tap is posted to a
 * Handler on the calling thread, some with no delay and some after 500 ms. The feedback dialog
 * enables Send only while the trimmed text is non-empty, checks the network, then calls
 * executeFeedBackRequest, an AsyncTask that posts the user id and text as JSON. The progressDialog
 * field is shared by that task's pre- and post-execute steps, which show it and then dismiss and
 * clear it. A failed request shows the network alert, status 1000 shows a confirmation, and an
 * empty response logs the user out.
 */
package com.norvarix.thoddy.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.utils.AppUtils;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so one onClick can dispatch every settings card by its view id.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Used as the log tag and passed to the web call as its tag argument.
     */
    String TAG = "SettingsActivity";


    /**
     * Kept as a field so a later request can reuse the same dialog if it was not cleared.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be installed as the support action bar before getSupportActionBar can
        // return it.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow sends android.R.id.home to onOptionsItemSelected, which finishes the
            // activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }


    /**
     * functionality Dialog for Feedback Request
     */
    private void dialogforFeedback() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.CustomDialogTheme);
        // The EditText is wrapped in a padded LinearLayout so the dialog's side padding is applied
        // to the container rather than only the field.
        LinearLayout ll = new LinearLayout(SettingsActivity.this);
        final EditText input = new EditText(SettingsActivity.this);
        input.setSingleLine();
        // A transparent background removes the field's underline so only the hint and text show.
        input.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        input.setHint("Provide Feedback");
        input.setPadding(0, 20, 30, 0);
        ll.addView(input);
        ll.setPadding(30, 20, 30, 0);
        alertDialog.setView(ll);


        // Runs only when Send is pressed; the same trim check as the text watcher guards against
        // whitespace-only input before the network is checked.
        alertDialog.setPositiveButton(R.string.action_send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if (input.getText().toString().trim().length() > 0) {
                    if (AppUtils.isNetworkAvailable(SettingsActivity.this)) {
                        // The untrimmed text is sent, so leading or trailing spaces reach the
                        // server unchanged.
                        executeFeedBackRequest(input.getText().toString());
                    } else {
                        AppUtils.alertDialog(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.txt_networkAlert));
                    }
                } else {
                    input.setError("Please enter feedback");
                    input.requestFocus();
                }


            }
        });
        // Cancel has no action because the dialog closes itself when any of its buttons is
        // pressed.
        alertDialog.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });


        // The dialog is created here, not shown from the builder, so the show listener and text
        // watcher can reach its buttons.
        final AlertDialog dialog = alertDialog.create();
        // Send stays disabled until some feedback has been typed
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        // Only onTextChanged does work; the other two callbacks are required by the TextWatcher
        // interface.
        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // Trimming means input such as "   " keeps Send disabled, while " a" enables it.
                if (input.getText().toString().trim().length() > 0) {

                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }

            }
        });

        // Showing the dialog fires the show listener, so Send starts disabled even before any text
        // is typed.
        dialog.show();


    }

    /**
     * functionality for Feedback Request
     */
    private void executeFeedBackRequest(final String report) {

        // Wraps task creation and start so an exception there is swallowed and printed only when
        // DEBUG is set.
        try {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected void onPreExecute() {
                    try {
                        // If a dialog from an earlier request still exists it is shown again
                        // instead of creating a second one.
                        if (progressDialog != null) {
                            if (!progressDialog.isShowing())
                                progressDialog.show();
                        } else {
                            progressDialog = new ProgressDialog(SettingsActivity.this);
                            progressDialog.setMessage(SettingsActivity.this.getResources().getString(R.string.txt_please_wait));
                            // Not cancelable, so the back key cannot dismiss the spinner while the
                            // request runs.
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                        }

                    } catch (Exception e) {

                        if (AppController_Thoddy.DEBUG)
                            e.printStackTrace();
                    }
                }

                @Override
                protected String doInBackground(final Void... params) {

                    // An empty string is kept when the call returns normally; onPostExecute treats
                    // that empty value as a refused session.
                    String response = "";
                    try {

                        JSONObject jsonObject = new JSONObject();
                        // If no UserId is stored, the id is sent as an empty string; accumulate on
                        // a new object stores the value like put.
                        jsonObject.accumulate("id", AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", ""));
                        jsonObject.accumulate("report", report + "");
                        // The endpoint is the Api_Url string resource with "feedback/feedback"
                        // appended; this runs off the main thread inside doInBackground.
                        response = AppUtils.callWebServicePostWithToken(jsonObject.toString(), SettingsActivity.this.getResources().getString(R.string.Api_Url) + "feedback/feedback", TAG);
                    } catch (final Exception e) {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "executeFeedBackRequest response get Exception!!");
                        // null tells onPostExecute that the request failed, not the session.
                        return null;
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(final String resultData) {
                    try {
                        // The dialog is cleared only when it was showing, so the next request
                        // creates a fresh one.
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }


                        // null (the request failed) shows the network alert; an empty response
                        // (the session was refused) logs the user out.
                        if (resultData == null) {
                            AppUtils.alertDialog(SettingsActivity.this, getResources().getString(R.string.txt_networkAlert));
                        } else if (!resultData.equals("")) {
                            // Any JSON parse error or missing "status" key falls into the catch
                            // below and is only printed in DEBUG builds.
                            JSONObject jObject = new JSONObject(resultData);

                            // Status is compared as a string, ignoring case; only "1000" counts as
                            // success, and any other value is logged without telling the user.
                            if (jObject.getString("status").equalsIgnoreCase("1000")) {
                                if (AppUtils.showLogs)
                                    Log.v(TAG, "executeFeedBackRequest executed...Successfully...");
                                AppUtils.alertDialog(SettingsActivity.this, "Feedback sent");
                            } else {
                                if (AppUtils.showLogs)
                                    Log.v(TAG, "executeFeedBackRequest response get Failed!!");
                            }

                        }else{
                            AppUtils.logout(SettingsActivity.this);
                        }
                    } catch (Exception e) {

                        // Exceptions here are swallowed, so the user sees nothing if the response
                        // cannot be handled.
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

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Finishes on the toolbar up arrow; the superclass call still runs for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super, so back always closes this screen.
        finish();
    }

    @Override
    public void onClick(final View v) {
        // Ids not matched by any case fall through the switch and do nothing.
        int id = v.getId();
        switch (id) {

            case R.id.cardNotifications:
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "txt_notifications Clicked called and go to SettingsNotifications_Screen_Activity");
                        startActivity(new Intent(SettingsActivity.this, SettingNotifications.class));
                    }
                };
                // A Handler made with no arguments uses the current thread's Looper, so the
                // runnable runs on the main thread after the click returns.
                new Handler().post(runnable);
                break;

            case R.id.cardMatch:
                // The runnable variable declared in the first case is reused by later cases, since
                // they share the switch's scope.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "txt_matchPreferences Clicked called and go to SettingsMatchPreferences_Activity");
                        startActivity(new Intent(SettingsActivity.this, SettingMatch.class));
                    }
                };
                new Handler().post(runnable);
                break;

            case R.id.cardGmooh:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(SettingsActivity.this, SettingGmooh.class));
                    }
                };
                new Handler().post(runnable);
                break;

            case R.id.cardShare:
                Runnable runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        String shareBody = SettingsActivity.this.getResources().getString(R.string.txt_share_message);
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(sharingIntent, SettingsActivity.this.getResources().getString(R.string
                                .app_name)));
                    }
                };
                // The 500 ms delay postpones the share chooser by half a second after the tap.
                new Handler().postDelayed(runnable2, 500);


                break;
            case R.id.cardFeedback:
                // Opens the feedback dialog half a second after the tap; all network work happens
                // later, when Send is pressed.
                runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "txt_feedback clicked called.. and go to FeedBackScreen_Activity");
                        dialogforFeedback();
                    }
                };
                new Handler().postDelayed(runnable2, 500);
                break;
            case R.id.cardWebsite:
                runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "txt_feedback clicked called.. and go to WebSite_Screen_Activity");
                        // The website, policy, terms and help cases all start their screen after
                        // the same 500 ms delay, with no extras on the intent.
                        startActivity(new Intent(SettingsActivity.this, WebsiteActivity.class));
                    }
                };
                new Handler().postDelayed(runnable2, 500);
                break;
            case R.id.cardPolicy:
                runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "txt_feedback clicked called.. and go to PrivacyPolicyScreen_Activity");
                        startActivity(new Intent(SettingsActivity.this, PrivacyPolicyActivity.class));
                    }
                };
                new Handler().postDelayed(runnable2, 500);
                break;
            case R.id.cardTerms:
                runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "txt_feedback clicked called.. and go to PrivacyPolicyScreen_Activity");
                        startActivity(new Intent(SettingsActivity.this, TermsOfUseActivity.class));
                    }
                };
                new Handler().postDelayed(runnable2, 500);
                break;
            case R.id.cardHelp:
                runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "txt_feedback clicked called.. and go to PrivacyPolicyScreen_Activity");
                        startActivity(new Intent(SettingsActivity.this, InfoActivity.class));
                    }
                };
                new Handler().postDelayed(runnable2, 500);
                break;
        }

    }
}
