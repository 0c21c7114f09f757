/*
 * Checks Google-account sign-in against a test backend started before every test: new users go to
 * the profile in edit mode, known users go straight to check-in, and a device without an account
 * gets a message. Sign-in runs in the background, so nextScreen advances the main looper in rounds
 * and sleeps in between until an activity start is recorded, returning null if none comes. Tests
 * register a user on the backend with TestBackend.login beforehand when they need the known-user
 * path. The logout test also confirms that stored ids, credentials and the login flag are cleared,
 * and that the same user id comes back on the next sign-in.
 */
package com.norvarix.thoddy.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.TestBackend;
import com.norvarix.thoddy.service.Execute_Poll_ForMatchUser_Service;
import com.norvarix.thoddy.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Starts the test backend before every test, since every sign-in talks to it.
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
    }

    private String addGoogleAccount() {
        // nanoTime makes the address unique, so the backend treats it as a new user unless a test
        // registers it first.
        String email = "user" + System.nanoTime() + "@example.com";
        // The account type "com.google" is what sign-in needs; without such an account it fails.
        AccountManager.get(app).addAccountExplicitly(new Account(email, "com.google"), null, null);
        return email;
    }

    /** Idles the main looper while background work (sign-in, HTTP calls) finishes, until a screen is started. */
    private Intent nextScreen() throws InterruptedException {
        // At most 100 rounds: each advances the looper clock by 100 ms and sleeps 50 ms of real
        // time, about 5 s of waiting in all before giving up.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        // null means no screen started, which the no-account test asserts.
        return null;
    }

    private Intent signIn(Intent start) throws InterruptedException {
        // A null start intent builds the login screen with no extras.
        Activity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        login.findViewById(R.id.btnSignIn).performClick();
        return nextScreen();
    }

    @Test
    public void newUserSignsInEditsTheProfileAndReachesCheckIn() throws Exception {
        String email = addGoogleAccount();
        Intent next = signIn(null);

        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        // A successful sign-in also starts the match poll service.
        assertEquals(Execute_Poll_ForMatchUser_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        String userId = AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", "");
        String token = AppController_Thoddy.getSpUserInfoThoddy().getString("Usertoken", "");
        assertFalse(userId.isEmpty());
        assertEquals(userId, AppController_Thoddy.USERID);
        // Credentials are "Basic " plus the Base64 of "userId:token" with no line wrapping, built
        // from the values just stored.
        assertEquals("Basic " + android.util.Base64.encodeToString((userId + ":" + token).getBytes(), android.util.Base64.NO_WRAP),
                AppUtils.base64EncodedCredentials);
        assertTrue(AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_Login", false));
        assertEquals(email.split("@")[0], AppController_Thoddy.getSpUserInfoThoddy().getString("UserName", ""));
        // Match preferences are filled too, with the maximum age stored as the string "60".
        assertEquals("60", AppController_Thoddy.getSpmatchPrefThoddy().getString("AgeMax", ""));

        // The profile opens in edit mode once; its first save goes on to check-in.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        assertEquals(android.view.View.VISIBLE, profile.findViewById(R.id.panelEdit).getVisibility());
        ((EditText) profile.findViewById(R.id.edtName)).setText("Ann Lee");
        // Saving goes on to check-in and stores the edited name.
        shadowOf(profile).clickMenuItem(R.id.action_save);
        assertEquals(CheckInActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("Ann Lee", AppController_Thoddy.getSpUserInfoThoddy().getString("UserName", ""));
        // Logging in again with the same address reports the user as not new.
        assertFalse(TestBackend.login(email, "").getBoolean("new"));
    }

    @Test
    public void knownUserSignsInToCheckInKeepingFunStuff() throws Exception {
        String email = addGoogleAccount();
        // Registering the address first makes this sign-in take the known-user path.
        TestBackend.login(email, "Known User");
        // The "Fun Stuff" extra given to the login screen must be passed on to check-in.
        Intent next = signIn(new Intent(app, LoginActivity.class).putExtra("Fun Stuff", "Fun Stuff"));

        assertEquals(CheckInActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Fun Stuff", next.getStringExtra("Fun Stuff"));
        assertEquals("Known User", AppController_Thoddy.getSpUserInfoThoddy().getString("UserName", ""));
        assertEquals("false", AppController_Thoddy.getSpUserInfoThoddy().getString("UserNew", ""));
        // Known users are stored with profedit false; the default true makes an unset key fail
        // this check.
        assertFalse(AppController_Thoddy.getSpUserInfoThoddy().getBoolean("profedit", true));
        assertTrue(AppController_Thoddy.logged_in);
    }

    @Test
    public void signInWithoutAGoogleAccountFailsWithAMessage() throws Exception {
        // No screen starts when there is no account; the looper rounds run out.
        assertNull(signIn(null));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.txt_no_google_account), message.getText().toString());
        assertFalse(AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_Login", false));
    }

    @Test
    public void logoutFromTheDrawerEndsTheSessionAndSigningInAgainWorks() throws Exception {
        String email = addGoogleAccount();
        TestBackend.login(email, "Returning User");
        // The first sign-in must reach check-in before logging out.
        assertEquals(CheckInActivity.class.getName(), signIn(null).getComponent().getClassName());
        String userId = AppController_Thoddy.USERID;

        // Built without an intent; the drawer item is handed to the handler directly, not tapped.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        NavigationView drawer = profile.findViewById(R.id.nav_view);
        profile.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Confirming logout returns to the login screen.
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertFalse(AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_Login", false));
        assertEquals("", AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", ""));
        assertEquals("", AppUtils.base64EncodedCredentials);
        // Logout also stops a service.
        assertNotNull(shadowOf(app).getNextStoppedService());

        // Signing in again with the same account restores the same user id.
        assertEquals(CheckInActivity.class.getName(), signIn(null).getComponent().getClassName());
        assertEquals(userId, AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", ""));
    }
}
