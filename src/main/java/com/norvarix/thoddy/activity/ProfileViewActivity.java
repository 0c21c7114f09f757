/*
 * Shows another user's profile and lets the viewer send them a connect request. On create it shows
 * a loading dialog, reads an id from the intent and asks Mixle for the profile. The callback fills
 * the toolbar title, name, description and picture. It also keeps the profile in userProfile,
 * which connect later reads to decide whether to send a request and which id to send. The screen
 * enters with a left slide, and every exit goes through finish, which plays a right slide.
 */
package com.norvarix.thoddy.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.models.Profile;
import com.norvarix.thoddy.service.ApiResponse;
import com.norvarix.thoddy.service.Mixle;
import com.norvarix.thoddy.utils.CircularImageView;

public class ProfileViewActivity extends AppCompatActivity {

    private static final String TAG = "ProfileViewActivity";

    private CircularImageView imgView_UserPic;
    private TextView labelName;
    private TextView labelDescription;
    private Button actionButton;

    int id = 0;
    private ProgressDialog mProgressDialog;
    private Profile userProfile;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_view);

        // Entering slides in from the left; finish plays the mirror-image right slide, so the two
        // must be changed together.
        this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.show();
        labelName = (TextView) this.findViewById(R.id.txt_name_age);
        actionButton = (Button) this.findViewById(R.id.btn_profile_action);
        imgView_UserPic = (CircularImageView)this.findViewById(R.id.imgView_UserPic);
        labelDescription = (TextView) this.findViewById(R.id.txt_user_description);
        // Kept hidden until the fetched profile says whether a request can be made or is already
        // pending.
        actionButton.setVisibility(View.GONE);

        // The qbID extra is preferred with lookup type "qid"; when it is absent (-1) the userid
        // extra is used with type "id". For example, an intent with only userid 7 sends type "id"
        // and id 7, and one with neither sends id -1.
        String type = "qid";
        this.id = getIntent().getIntExtra("qbID",-1);

        if(this.id == -1){
            this.id = getIntent().getIntExtra("userid",-1);
            type = "id";
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The response arrives later, so userProfile stays null until a successful reply sets it.
        Mixle.getInstance(this).getProfile(type, this.id, new ApiResponse<Profile>() {
            @Override
            public void done(boolean status, Profile profile) {
                if (status) {
                    userProfile = profile;
                    ActionBar actionBar = getSupportActionBar();

                    if(actionBar != null) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setTitle(profile.getName());
                        labelName.setText(profile.getName());
                        labelDescription.setText(profile.getDescription());
                        // The picture URL is the configured base string, then the profile id, then
                        // ".jpg", so id 15 ends in "15.jpg".
                        AppController_Thoddy.getImageLoader().displayImage(
                                getResources().getString(R.string.profile_pic_Api_Url) + profile.getId() + ".jpg",
                                imgView_UserPic, AppController_Thoddy.getImageLoaderOptionsProfilePic());

                        // Connected 0 shows an enabled Connect button and 2 a disabled pending
                        // label; any other value leaves the button hidden.
                        if(profile.getConnected() == 0){
                            actionButton.setText("Connect");
                            actionButton.setEnabled(true);
                            actionButton.setVisibility(View.VISIBLE);
                        }else if(profile.getConnected() == 2) {
                            actionButton.setText("Request Pending.");
                            actionButton.setEnabled(false);
                            actionButton.setVisibility(View.VISIBLE);
                        }


                        mProgressDialog.hide();
                    }


                }else{
                    mProgressDialog.hide();
                    Toast.makeText(ProfileViewActivity.this,"Error occurred while getting profile",Toast.LENGTH_LONG).show();
                }
            }
        });
    }



    public void connect(View view){
        Log.d(TAG,"Connect");
        // A request is only sent while the stored profile reports connected 0.
        if(this.userProfile.getConnected() == 0){
            mProgressDialog.setMessage("Sending Request");
            mProgressDialog.show();
            Mixle.getInstance(this).sendConnectRequest("uid", this.userProfile.getId(), new ApiResponse<Integer>() {
                @Override
                public void done(boolean status, Integer data) {
                    // The progress dialog is hidden on both outcomes, before the button or toast
                    // changes.
                    mProgressDialog.hide();
                    if(status){
                        // Success only changes the button; userProfile keeps connected 0, but the
                        // button is now disabled.
                        actionButton.setText("Request Pending.");
                        actionButton.setEnabled(false);
                        Toast.makeText(ProfileViewActivity.this,"Request Sent.",Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(ProfileViewActivity.this,"Error sending request.",Toast.LENGTH_LONG).show();
                    }
                }
            });

        }
    }

    /**
     * Handles actions in ActionBar.
     *
     * @param item <code>MenuItem</code> of the Toolbar
     * @return result of the superclass onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes the screen the same way as the back key.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishing directly, rather than using the default back handling, sends back through the
        // overridden finish and its exit animation.
        this.finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the right-slide exit replaces the default transition.
        this.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
    }

}
