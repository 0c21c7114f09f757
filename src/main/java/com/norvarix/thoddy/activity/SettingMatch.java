/*
 * Lets the user pick match preferences: an age range, a distance and a gender choice. The screen
 * saves them to the server and then stores them locally. onCreate reads the stored values from the
 * match SharedPreferences, places both range bars through their static index fields, and wires
 * listeners that copy each change into the string fields for gender, distance and the two age
 * pins. Pressing Up posts those fields as JSON from a background task. Only a reply with status
 * "1000" writes them back to preferences, and any reply that parses with a status closes the
 * screen.
 */
package com.norvarix.thoddy.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.appyvet.rangebar.RangeBarSecond;
import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.utils.AppUtils;

import org.json.JSONObject;

public class SettingMatch extends AppCompatActivity
{
    /**
     * Log tag, also passed to the web service helper with each request.
     */
    private static String TAG = "SettingMatch";
    RangeBar rangeBar_age;
    RangeBarSecond rangeBar_distance;
    TextView txt_rangeBar_age;
    TextView txt_rangeBar_distance;
    RadioGroup radioGroup_gender;
    /**
     * Gender code as text: "1" male, "2" female, "3" both; parsed to an int when the request body
     * is built.
     */
    String gender;
    /**
     * Distance in miles as the distance bar's right pin text, parsed to an int when sent.
     */
    String distance;
    /**
     * Age pins as text, starting from the stored AgeMin and AgeMax and replaced by the age bar
     * listener, which keeps them within 18 to 100.
     */
    String rangeBar_age_leftPinValue;
    String rangeBar_age_rightPinValue;
    /**
     * One dialog shared across requests: created on the first onPreExecute and set back to null
     * after it is dismissed.
     */
    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_match);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        rangeBar_age  = (RangeBar)findViewById(R.id.rangeBar_age);
        rangeBar_distance = (RangeBarSecond) findViewById(R.id.rangeBar_distance);
        radioGroup_gender = (RadioGroup)findViewById(R.id.radioGroup_maleFemale);
        txt_rangeBar_age = (TextView)findViewById(R.id.txt_rangeBar_age);
        txt_rangeBar_distance = (TextView)findViewById(R.id.txt_rangeBar_distance);

        // Pin positions are written to static fields of the range bar classes, so they apply at
        // class level, not to this one bar. The left index counts years from 18 and the right
        // index is the stored span; for example, AgeMin 25 and AgeMax 40 give left 7 and right 15.
        // Each stored value must be whole-number text, since parseInt throws on empty or
        // non-numeric input.
        RangeBar.mLeftIndex = Integer.parseInt(AppController_Thoddy.getSpmatchPrefThoddy().getString("AgeMin","")) - 18;
        RangeBar.mRightIndex = Integer.parseInt(AppController_Thoddy.getSpmatchPrefThoddy().getString("AgeMax",""))  - Integer.parseInt(AppController_Thoddy.getSpmatchPrefThoddy().getString("AgeMin",""));

        RangeBarSecond.mLeftIndex = 0;
        // The distance bar always starts at 0 on the left, and the stored miles become the right
        // index; for example, "50" gives 50.
        RangeBarSecond.mRightIndex = Integer.parseInt(AppController_Thoddy.getSpmatchPrefThoddy().getString("Distance",""));

        if (AppUtils.showLogs)Log.v(TAG,"RangeBar.mLeftIndex "+RangeBar.mLeftIndex+"\nRangeBar.mRightIndex   "+RangeBar.mRightIndex);

        // The fields start from the stored values, so pressing Up without touching anything
        // resends the current preferences.
        distance = AppController_Thoddy.getSpmatchPrefThoddy().getString("Distance","");

        rangeBar_age_leftPinValue = AppController_Thoddy.getSpmatchPrefThoddy().getString("AgeMin","");
        rangeBar_age_rightPinValue = AppController_Thoddy.getSpmatchPrefThoddy().getString("AgeMax","");
        gender = AppController_Thoddy.getSpmatchPrefThoddy().getString("Gender","");
        // Labels read, for example, "Age (25 - 40)" and "Distance (50mi)", and the listeners below
        // rewrite them as the pins move.
        txt_rangeBar_age.setText("Age ("+rangeBar_age_leftPinValue+" - "+rangeBar_age_rightPinValue+")" );
        txt_rangeBar_distance.setText("Distance ("+distance+"mi)" );
        RadioButton radioButton_male = (RadioButton)findViewById(R.id.radioButton_male);
        RadioButton radioButton_female = (RadioButton)findViewById(R.id.radioButton_female);
        RadioButton radioButton_both = (RadioButton)findViewById(R.id.radioButton_both);


        // Any other stored value, including "", shows Male, and the gender field then holds "1" to
        // match it.
        switch(gender)
        {
            case "1":
                if (AppUtils.showLogs)Log.v(TAG,"radioButton_male Clicked called");
                radioButton_male.setChecked(true);
                radioGroup_gender.check(R.id.radioButton_male);
                break;
            case "2":
                radioGroup_gender.check(R.id.radioButton_female);
                radioButton_female.setChecked(true);
                if (AppUtils.showLogs)Log.v(TAG,"radioButton_female Clicked called");
                break;
            case "3":
                radioGroup_gender.check(R.id.radioButton_both);
                radioButton_both.setChecked(true);
                if (AppUtils.showLogs)Log.v(TAG,"radioButton_both Clicked called");
                break;
            default:
                gender = "1";
                radioButton_male.setChecked(true);
                radioGroup_gender.check(R.id.radioButton_male);
        }

        if (AppUtils.showLogs)Log.v(TAG,"getSpmatchPrefThoddy  "+ AppController_Thoddy.getSpmatchPrefThoddy().getString("AgeMax",""));
        rangeBar_age.setMinimumWidth(Integer.parseInt(AppController_Thoddy.getSpmatchPrefThoddy().getString("AgeMax","").trim()));
        // Keeps the pin texts in the fields and rewrites the label, clamping out-of-range values
        // before they can be sent.
        rangeBar_age.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener()
        {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue)
            {
                if (AppUtils.showLogs)Log.v(TAG," rangeBar_age leftPinValue "+leftPinValue+"  rightPinValue "+rightPinValue);

                rangeBar_age_leftPinValue = leftPinValue;
                rangeBar_age_rightPinValue = rightPinValue;

                // A right pin of "105" is stored as "100", and the right index becomes 100 minus
                // the stored AgeMin, so 75 with AgeMin 25. The log line below still prints the raw
                // pin values.
                if (Integer.parseInt(rightPinValue) > 100)
                {
                    rangeBar_age_rightPinValue = "100";
                    RangeBar.mRightIndex = Integer.parseInt(rangeBar_age_rightPinValue) - Integer.parseInt(AppController_Thoddy.getSpmatchPrefThoddy().getString("AgeMin",""));
                }

                // A left pin of "16" is stored as "18", and the left index becomes 0.
                if (Integer.parseInt(leftPinValue) < 18)
                {
                    rangeBar_age_leftPinValue = "18";
                    RangeBar.mLeftIndex = Integer.parseInt(rangeBar_age_leftPinValue) - 18;
                }

                if (AppUtils.showLogs)Log.v(TAG," rangeBar_age leftPinValue "+leftPinValue+"  rightPinValue "+rightPinValue);

                txt_rangeBar_age.setText("Age ("+rangeBar_age_leftPinValue+" - "+rangeBar_age_rightPinValue+")" );
            }
        });

        // Only the right pin counts for distance; for example, a pin at "30" sets distance to "30"
        // and the label to "Distance (30mi)".
        rangeBar_distance.setOnRangeBarChangeListener(new RangeBarSecond.OnRangeBarChangeListener()
        {
            @Override
            public void onRangeChangeListener(RangeBarSecond rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue)
            {
                txt_rangeBar_distance.setText("Distance ("+rightPinValue+"mi)" );
                distance= rightPinValue;
                if (AppUtils.showLogs)Log.v(TAG," rangeBar_distance leftPinValue "+leftPinValue+"  rightPinValue "+rightPinValue);
            }
        });

        // Set after the initial check() calls above, so the starting selection does not pass
        // through this listener; only later taps change gender here.
        radioGroup_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                try
                {
                    switch(checkedId)
                    {
                        case R.id.radioButton_male:
                            gender = "1";
                            if (AppUtils.showLogs)Log.v(TAG,"radioButton_male Clicked called");
                            break;
                        case R.id.radioButton_female:
                            gender = "2";
                            if (AppUtils.showLogs)Log.v(TAG,"radioButton_female Clicked called");
                            break;
                        case R.id.radioButton_both:
                            gender = "3";
                            if (AppUtils.showLogs)Log.v(TAG,"radioButton_both Clicked called");
                            break;
                        // Any id other than the three buttons falls back to the male code "1".
                        default:
                            gender = "1";
                    }
                }
                catch(Exception e){if (AppController_Thoddy.DEBUG){e.printStackTrace();}}
            }
        });
    }

    // Method to save the match preferences on the server
    private void executeMatchPreferenceRequest()
    {
        try
        {
            // Each call starts a new AsyncTask. onPreExecute shows the dialog on the UI thread,
            // doInBackground builds and posts the JSON, and onPostExecute acts on the reply text.
            new AsyncTask<Void,Void,String>()
            {
                @Override
                protected void onPreExecute()
                {
                    try
                    {
                        // Reuses an existing dialog when one is kept. setCancelable(false) keeps
                        // it on screen until onPostExecute dismisses it.
                        if (progressDialog != null)
                        {
                            if (!progressDialog.isShowing())
                            {
                                progressDialog.show();
                            }
                        }
                        else
                        {
                            progressDialog = new ProgressDialog(SettingMatch.this);
                            progressDialog.setMessage(getResources().getString(R.string.txt_please_wait));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            if (!progressDialog.isShowing())
                            {
                                progressDialog.show();
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        if (AppController_Thoddy.DEBUG){e.printStackTrace();}
                    }
                }

                @Override
                protected String doInBackground(Void... params)
                {
                    // For example, gender "2", ages "25" and "40" and distance "50" give gender 2,
                    // an age object with min "25" and max "40" as strings, and distance 50.
                    // accumulate on these fresh objects just adds each key once.
                    String response = "";
                    JSONObject jsonObject_age = new JSONObject();
                    JSONObject jsonObject = new JSONObject();

                    try
                    {
                        jsonObject_age.put("min",rangeBar_age_leftPinValue);
                        jsonObject_age.put("max",rangeBar_age_rightPinValue);

                        String maxx = "\"max\"";
                        String minn = "\"min\"";
                        Log.v(""+maxx,""+minn);
                        String backup = "{"+maxx+":"+rangeBar_age_rightPinValue+","+minn+":"+rangeBar_age_leftPinValue+"}";

                        // Adding gender & distance and age object into param object
                        jsonObject.accumulate("gender", Integer.parseInt(gender));
                        jsonObject.accumulate("age", jsonObject_age);
                        // Non-numeric gender or distance text makes parseInt throw here; the catch
                        // below returns null, and the user then sees the network alert.
                        jsonObject.accumulate("distance", Integer.parseInt(distance));
                        // Sending request to server with device token
                        response = AppUtils.callWebServicePostWithToken(jsonObject.toString(), getResources().getString(R.string.Api_Url) + "match/savePerf", TAG);
                    }
                    catch(Exception e)
                    {
                        if (AppUtils.showLogs)Log.v(TAG,"executeMatchPreferenceRequest response get Exception!!");
                        // null tells onPostExecute that the request failed, not the session.
                        return null;
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(String resultData)
                {
                    try
                    {
                        // The dialog is dismissed first whenever it is showing, so it never stays
                        // over the alert, the logout or the closing screen.
                        if (progressDialog != null)
                        {
                            if (progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }

                        // A failed request shows the network alert and the screen stays; an empty
                        // response logs the user out.
                        if (resultData == null)
                        {
                            AppUtils.alertDialog(SettingMatch.this, getResources().getString(R.string.txt_networkAlert));
                        }
                        else if (resultData.equals(""))
                        {
                            AppUtils.logout(SettingMatch.this);
                        }
                        else
                        {
                            // The reply must be JSON with a "status" key. Otherwise the exception
                            // is caught below, nothing is stored and the screen stays open.
                            JSONObject jsonObject = new JSONObject(resultData);
                            String status = jsonObject.getString("status");
                            // Only status "1000" stores the fields. commit() writes synchronously,
                            // so the values are saved before finish() closes the screen.
                            if (status.equalsIgnoreCase("1000"))
                            {
                                // storing all preference into our shared preference
                                AppController_Thoddy.getSpmatchPrefThoddy().edit()
                                        .putString("Gender",gender)
                                        .putString("AgeMax",rangeBar_age_rightPinValue)
                                        .putString("AgeMin",rangeBar_age_leftPinValue)
                                        .putString("Distance",distance)
                                        .commit();

                                // Logging that the preference was saved
                                if (AppUtils.showLogs)Log.v(TAG,"executeMatchPreferenceRequest executed...Successfully...");
                            }
                            else
                            {
                                // Logging that the preference was not saved
                                if (AppUtils.showLogs)Log.v(TAG, "executeMatchPreferenceRequest response get Failed!!");
                            }
                            // Runs for any parsed status, so a rejected save still closes the
                            // screen and leaves the previous stored preferences in place.
                            finish();
                        }
                    }
                    catch(Exception e)
                    {
                        if (AppController_Thoddy.DEBUG){e.printStackTrace();}
                    }
                }
            }.execute(null, null, null);
        }
        catch(Exception e)
        {
            if (AppController_Thoddy.DEBUG){e.printStackTrace();}
        }
    }

    // Method to handle the action selected from menu bar
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Taking appropriate action according to selected menu item
        switch (menuItem.getItemId())
        {
            // Up starts the save instead of closing directly; the screen closes later, in
            // onPostExecute, once a reply arrives.
            case android.R.id.home:
                // Without a network the alert is shown, nothing is sent and the screen stays open.
                if (AppUtils.isNetworkAvailable(SettingMatch.this))
                {
                    executeMatchPreferenceRequest();
                }
                else
                {
                    AppUtils.alertDialog(SettingMatch.this,getResources().getString(R.string.txt_networkAlert));
                }
        }
        // Passing action to super class
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the screen without sending the request or writing preferences, so edits made
        // here are not kept.
        finish();
    }
}
