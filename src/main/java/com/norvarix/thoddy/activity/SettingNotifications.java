/*
 * Shows three notification toggles (new matches, friends and messages) and keeps their state in
 * boolean fields loaded from the shared preferences at start. Tapping a card flips its flag and
 * its switch, and moving a switch sets its flag to the switch's new state. Nothing is written
 * while the screen is open. The overridden finish(), reached from both Up and Back, stores all
 * three flags as "true"/"false" text in one commit.
 */
package com.norvarix.thoddy.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.utils.Switch;

public class SettingNotifications extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Log tag for the matches and messages switch listeners.
     */
    String TAG = "SettingsNotifications_Screen_Activity";
    /**
     * Switch is the app's own class from the utils package, which reports changes through
     * setOncheckListener.
     */
    Switch switch_newMatches,switch_friends,switch_messages;
    CardView cardMatches,cardFriends,cardMessages;
    /**
     * These flags are what finish() stores; the card and switch listeners keep them matched to the
     * switches.
     */
    boolean messages,friends,newMatches;
    boolean first_time = true;
    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_notifications);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        switch_newMatches= (Switch)findViewById(R.id.switch_newMatches);
        switch_friends= (Switch)findViewById(R.id.switch_newFriends);
        switch_messages= (Switch)findViewById(R.id.switch_newMessages);
        cardMatches = (CardView)findViewById(R.id.cardMatches);
        cardFriends = (CardView)findViewById(R.id.cardFriends);
        cardMessages = (CardView)findViewById(R.id.cardMessages);

        // checking all notification switch whether there are enable or disable
        messages = Boolean.parseBoolean(AppController_Thoddy.getSpMatchPrefGMOOH().getString("messages",""));
        friends = Boolean.parseBoolean(AppController_Thoddy.getSpMatchPrefGMOOH().getString("friends",""));
        newMatches = Boolean.parseBoolean(AppController_Thoddy.getSpMatchPrefGMOOH().getString("newMatches",""));

        // An absent value counts as never set: the switch is shown on and the flag is true, so on
        // a first visit all three are saved as "true" when the screen closes.
        if (AppController_Thoddy.getSpMatchPrefGMOOH().getString("messages","").equals(""))
        {
            switch_messages.setChecked(true);
            messages = true;
        }
        else
        {
            switch_messages.setChecked(messages);
        }

        if (AppController_Thoddy.getSpMatchPrefGMOOH().getString("friends","").equals(""))
        {
            switch_friends.setChecked(true);
            friends = true;
        }
        else
        {
            switch_friends.setChecked(friends);
        }

        if (AppController_Thoddy.getSpMatchPrefGMOOH().getString("newMatches","").equals(""))
        {
            switch_newMatches.setChecked(true);
            newMatches = true;
        }
        else
        {
            switch_newMatches.setChecked(newMatches);
        }

        // A tap on the card flips the flag and the switch together; for example, newMatches true
        // becomes false and the switch is unchecked.
        cardMatches.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (!newMatches)
                    {
                        newMatches = true;
                        switch_newMatches.setChecked(true);
                    }
                    else
                    {
                        newMatches = false;
                        switch_newMatches.setChecked(false);
                    }
                }
                catch(Exception e){if (AppController_Thoddy.DEBUG){e.printStackTrace();}}
            }
        });

        // Same toggle as the matches card, for the friends flag and switch.
        cardFriends.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (!friends)
                    {
                        friends = true;
                        switch_friends.setChecked(true);
                    }
                    else
                    {
                        friends = false;
                        switch_friends.setChecked(false);
                    }
                }
                catch(Exception e){if (AppController_Thoddy.DEBUG){e.printStackTrace();}}
            }
        });

        // Same toggle as the matches card, for the messages flag and switch.
        cardMessages.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (!messages)
                    {
                        messages = true;
                        switch_messages.setChecked(true);
                    }
                    else
                    {
                        messages = false;
                        switch_messages.setChecked(false);
                    }
                }
                catch(Exception e){if (AppController_Thoddy.DEBUG){e.printStackTrace();}}
            }
        });

        // switch_newMatches listener event
        switch_newMatches.setOncheckListener(new Switch.OnCheckListener()
        {
            // Copies the switch's reported state into the flag, so a swipe on the switch and a tap
            // on its card both end in the same field.
            @Override
            public void onCheck(Switch view, boolean check)
            {
                Log.v(TAG,"switch_newMatches  check  "+check);
                if (check)
                {
                    try
                    {
                        newMatches = true;
                        switch_newMatches.setChecked(true);
                    }
                    catch(Exception e)
                    {
                        if (AppController_Thoddy.DEBUG){e.printStackTrace();}
                    }
                }
                else
                {
                    try
                    {
                        newMatches = false;
                        switch_newMatches.setChecked(false);
                    }
                    catch(Exception e)
                    {
                        if (AppController_Thoddy.DEBUG){e.printStackTrace();}
                    }
                }
            }
        });

        // switch_messages listener event
        switch_messages.setOncheckListener(new Switch.OnCheckListener()
        {
            @Override
            public void onCheck(Switch view, boolean check)
            {
                Log.v(TAG,"switch_messages  check  "+check);
                if (check)
                {
                    try
                    {
                        messages = true;
                        switch_messages.setChecked(true);
                    }
                    catch(Exception e){if (AppController_Thoddy.DEBUG){e.printStackTrace();}}
                }
                else
                {
                    try
                    {
                        messages = false;
                        switch_messages.setChecked(false);
                    }
                    catch(Exception e){if (AppController_Thoddy.DEBUG){e.printStackTrace();}}
                }
            }
        });

        // switch_friends listener event
        switch_friends.setOncheckListener(new Switch.OnCheckListener()
        {
            // Same as the matches switch, for friends, without a log line.
            @Override
            public void onCheck(Switch view, boolean check)
            {
                if (check)
                {
                    try
                    {
                        friends = true;
                        switch_friends.setChecked(true);
                    }
                    catch(Exception e){if (AppController_Thoddy.DEBUG){e.printStackTrace();}}
                }
                else
                {
                    try
                    {
                        friends = false;
                        switch_friends.setChecked(false);
                    }
                    catch(Exception e){if (AppController_Thoddy.DEBUG){e.printStackTrace();}}
                }
            }
        });
    }

    // Method to handle the action selected from menu bar
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Taking appropriate action according to selected menu item
        switch (menuItem.getItemId())
        {
            // Up closes the screen; finish() stores the toggles.
            case android.R.id.home:
                finish();
        }
        // Passing action to super class
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed()
    {
        // Back also closes the screen; finish() stores the toggles.
        finish();
    }

    @Override
    public void finish()
    {
        // "" + boolean gives "true" or "false", the forms parseBoolean reads back in onCreate.
        // commit() writes before super.finish() closes the screen.
        AppController_Thoddy.getSpMatchPrefGMOOH().edit().putString("messages", "" + messages)
                .putString("friends", "" + friends).putString("newMatches", "" + newMatches).commit();
        super.finish();
    }

    @Override
    public void onClick(View v)
    {
        // The three card cases take no action; card taps are handled by the listeners set in
        // onCreate.
        switch(v.getId())
        {
            case R.id.cardMatches:

                break;
            case R.id.cardFriends:

                break;
            case R.id.cardMessages:

                break;
        }
    }
}
