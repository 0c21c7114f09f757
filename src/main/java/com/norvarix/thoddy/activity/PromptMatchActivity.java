/*
 * Presents a proposed match and sends the user's accept or skip answer to the server. onCreate
 * copies the match details from intent extras into static fields and shows the first word of the
 * name, the description and the picture. Either button waits 500 ms, checks the network, stores
 * the choice in isAccept and runs executeAcceptRejectMatchRespondToUser. Its background task posts
 * to respondMatch and may remove the match id from the DB helper's records. A successful accept
 * opens dialogafterAccept, and the screen closes when that dialog is dismissed. Other outcomes
 * close the screen at once, except the network alert, which leaves it open so the user can answer
 * again.
 */
package com.norvarix.thoddy.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.service.Execute_Poll_ForMatchUser_Service;
import com.norvarix.thoddy.utils.AppUtils;
import com.norvarix.thoddy.utils.CircularImageView;

import org.json.JSONObject;

public class PromptMatchActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "PromptMatchActivity";
    private ProgressDialog progressDialog;
    /**
     * Set on the UI thread just before the task starts. doInBackground reads it to build the
     * request body, and onPostExecute reads it to choose between the accept and skip paths.
     */
    private boolean isAccept = false;
    TextView txtName,txtPlace,txtDescription,txtThought;
    CircularImageView imgMatchedUserPic;

    /**
     * These are static, so they are shared by every instance of this activity and overwritten by
     * each onCreate. The async task and the accept dialog read them later.
     */
    static String matched_user_id = "";
    static String matched_user_Age = "";
    static String matched_user_Description = "";
    static String matched_user_user_id = "";
    static String matched_user_Name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompt_match);

        txtName = (TextView) this.findViewById(R.id.txtName);
        txtPlace = (TextView) this.findViewById(R.id.txtPlace);
        txtDescription = (TextView) this.findViewById(R.id.txtDescription);
        imgMatchedUserPic = (CircularImageView)this.findViewById(R.id.imgView_matchedUserPic);
        txtThought = (TextView) this.findViewById(R.id.txtThought);

        Intent intent = getIntent();

        // matched_user_id is the match sent in the request and checked in the DB helper;
        // matched_user_user_id only names the picture file.
        matched_user_id = intent.getStringExtra("matched_user_id");
        matched_user_Age = intent.getStringExtra("matched_user_Age");
        matched_user_Description = intent.getStringExtra("matched_user_Description");
        matched_user_user_id = intent.getStringExtra("matched_user_user_id");
        matched_user_Name = intent.getStringExtra("matched_user");

        imgMatchedUserPic.setVisibility(View.VISIBLE);
        AppController_Thoddy.getImageLoader().displayImage(getResources().getString(R.string.profile_pic_Api_Url) + matched_user_user_id + ".jpg",
                imgMatchedUserPic, AppController_Thoddy.getImageLoaderOptionsProfilePic());

        // Only the first space-separated word is shown, so "Ana Lopez" shows "Ana".
        txtName.setText(matched_user_Name.split(" ")[0]);
        txtPlace.setVisibility(View.VISIBLE);
        txtDescription.setText(matched_user_Description);

    }

    @Override
    public void onClick(View v) {

        // Both cases are the same except for the value stored in isAccept.
        switch (v.getId()) {

            case R.id.btnSkip:

                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        if(AppUtils.isNetworkAvailable(PromptMatchActivity.this))
                        {
                            if(AppUtils.showLogs)
                                Log.v(TAG,"txt_matchingSkip.setOnItemClickListener called and go to HomeScreenActivity");

                            isAccept = false;
                            executeAcceptRejectMatchRespondToUser();
                        }
                        else
                        {
                            AppUtils.alertDialog(PromptMatchActivity.this, getResources().getString(R.string.txt_networkAlert));
                        }
                    }
                };
                // The Handler is created on the main thread, so the runnable runs there 500 ms
                // later. The network is checked at that moment, not at the tap, and when offline
                // only an alert is shown and nothing is sent.
                new Handler().postDelayed(runnable1, 500);

                break;

            case R.id.btnAccept:

                Runnable runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if(AppUtils.isNetworkAvailable(PromptMatchActivity.this))
                        {
                            if(AppUtils.showLogs)
                                Log.v(TAG,"txt_matchingAccept.setOnItemClickListener called and go to ChatMessage_Screen_Activity");

                            isAccept = true;
                            executeAcceptRejectMatchRespondToUser();
                        }
                        else
                        {
                            AppUtils.alertDialog(PromptMatchActivity.this, getResources().getString(R.string.txt_networkAlert));
                        }
                    }
                };
                new Handler().postDelayed(runnable2, 500);
                break;

            default:
                break;
        }

    }

    /**
     * Method to execute accept or reject request.
     */
    private void executeAcceptRejectMatchRespondToUser() {
        // This outer try covers building and starting the task; failures inside the task's own
        // methods are caught by their own handlers.
        try {
            // onPreExecute shows a progress dialog and doInBackground posts the JSON.
            // onPostExecute runs on the UI thread, handles the reply and then finishes the
            // activity, unless the network alert or the accept confirmation keeps it open.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    // An existing dialog is reused and shown only if it is hidden. Otherwise a new
                    // one is built as non-cancelable, so it cannot be dismissed while the request
                    // is pending.
                    try {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing() == false) {
                                progressDialog.show();
                            }
                        } else {
                            progressDialog = new ProgressDialog(PromptMatchActivity.this);
                            progressDialog.setMessage(PromptMatchActivity.this.getResources().getString(R.string.txt_please_wait));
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

                        // The body is {"match": <numeric matched_user_id>, "response":
                        // <isAccept>}, e.g. id "42" accepted gives {"match":42,"response":true}.
                        // If the id is not numeric, parseInt throws and nothing is sent.
                        jsonObject.accumulate("match", Integer.parseInt(matched_user_id));
                        jsonObject.accumulate("response", isAccept);


                        // An empty result (the session was refused) is treated as a logout by
                        // onPostExecute; any exception in this block returns null instead.
                        resultData = AppUtils.callWebServicePostWithToken(jsonObject.toString(), getResources().getString(R.string.Api_Url) + "respondMatch", TAG);

                    } catch (Exception e) {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "executeAcceptRejectMatchRespondToUser response get Exception!!");
                        return null;
                    }
                    return resultData;
                }

                @Override
                protected void onPostExecute(String resultData) {
                    // Set when a dialog shows here: the network alert (the user may answer again)
                    // or the accept confirmation (closing it closes this screen).
                    boolean staying = false;
                    try {
                        // Dismissing and clearing the dialog makes the next run build a fresh one.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // A failed request shows the network alert; an empty reply logs the user
                        // out instead of being parsed.
                        if (resultData == null) {
                            AppUtils.alertDialog(PromptMatchActivity.this, getResources().getString(R.string.txt_networkAlert));
                            staying = true;
                        } else if (resultData.equals("")) {

                            AppUtils.logout(PromptMatchActivity.this);
                        } else {

                            JSONObject jsnObj = new JSONObject(resultData);
                            // Only a status of "1000", compared without case, counts as success.
                            // Any other status is only logged, and the activity then finishes
                            // below.
                            if (jsnObj.getString("status").equalsIgnoreCase("1000")) {

                                // user Accept
                                if (isAccept) {

                                    // staying keeps the screen open, so it closes only through the
                                    // dialog's dismiss listener.
                                    dialogafterAccept();
                                    staying = true;

                                    // The same reply is parsed a second time to read the optional
                                    // chat object.
                                    JSONObject jsnData = new JSONObject(resultData);

                                    if (jsnData.has("chat")) {
                                        JSONObject jsonObjectMatch = jsnData.optJSONObject("chat");
                                        if (jsonObjectMatch != null) {
                                            // If the match id is not stored, the code only logs.
                                            // If it is stored, the entry is removed; the inner
                                            // check repeats the outer test, so the removal runs
                                            // only when the entry exists.
                                            if (!AppController_Thoddy.getDBHelper().isMatchUserIdExists(matched_user_id)) {
                                                if (AppUtils.showLogs)
                                                    Log.e(TAG, "executeAcceptRejectMatchRespondToUser executed...Successfully...and go to ChatMessage_Screen_Activity");

                                            } else {

                                                if (AppController_Thoddy.getDBHelper().isMatchUserIdExists(matched_user_id)) {

                                                    AppController_Thoddy.getDBHelper().removeUnMatchedUserInfoRequest(matched_user_id);
                                                }

                                                if (AppUtils.showLogs)
                                                    Log.e(TAG, "executeAcceptRejectMatchRespondToUser executed...Successfully...and go to TABActivity");

                                            }
                                        }
                                        // This runs whenever the reply has a chat key, even when
                                        // the key's value is not an object.
                                        PromptMatchActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
                                    }
                                } else {

                                    // On skip, any stored entry for this match is removed, and a
                                    // missing one is left alone.
                                    if (AppController_Thoddy.getDBHelper().isMatchUserIdExists(matched_user_id)) {

                                        AppController_Thoddy.getDBHelper().removeUnMatchedUserInfoRequest(matched_user_id);
                                    }

                                    if (AppUtils.showLogs)
                                        Log.e(TAG, "executeAcceptRejectMatchRespondToUser executed...Successfully...and go to TABActivity");
                                }

                            } else {

                                if (AppUtils.showLogs)
                                    Log.v(TAG, "executeAcceptRejectMatchRespondToUser response get Failed!!");
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors, such as a reply with no status key, are swallowed here;
                        // the screen still finishes below unless a dialog set staying first.
                        if (AppController_Thoddy.DEBUG)
                            e.printStackTrace();
                    }

                    // Reached after every outcome, including failed status, logout and caught
                    // exceptions, unless a dialog above keeps the screen.
                    if (!staying)
                        PromptMatchActivity.this.finish();
                }
            }.execute(null, null, null);
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * Tells the user the request was sent and offers a rating link. Because every dismissal
     * finishes the activity, this dialog is the only way an accepted match leaves the screen.
     */
    private void dialogafterAccept() {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PromptMatchActivity.this, R.style.CustomDialogTheme);
            alertDialog.setTitle("Your request has been sent");
            // The name is trimmed before splitting, so a leading space does not make the first
            // word empty.
            alertDialog.setMessage("You'll be notified when " + matched_user_Name.trim().split(" ")[0] + " accepts your request");
            alertDialog.setNegativeButton(R.string.txt_rat_us,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Opens the app's store page through a market URI; the dialog then dismisses
                    // and the screen finishes.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.norvarix.thoddy"));
                    startActivity(intent);
                }
            });
            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // OK only sets these two static flags on the polling service class before the
                    // dismissal finishes the screen.
                    Execute_Poll_ForMatchUser_Service.isCheckedIn = true;
                    Execute_Poll_ForMatchUser_Service.isMatched = true;
                }
            });
            // The rate button, OK, back and outside taps all dismiss the dialog, so each of them
            // ends the activity here.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }

}
