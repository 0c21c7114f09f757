/*
 * Drives the splash screen through its start-up branches: fresh install, signed-in user, a chat
 * opened from a push, location off, and no network. setUp starts the test backend and enables GPS
 * with a simulated fix, so each test differs only in the condition it changes. nextScreen polls
 * for the screen the splash starts, because the splash waits before moving on. Tests that expect
 * the splash to stay put rely on nextScreen returning null.
 */
package com.norvarix.thoddy.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.TestBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;
    private LocationManager locations;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // An enabled provider and a fix let the splash move on; with the provider disabled it
        // stops at a location dialog instead, as gpsOffAsksForLocationAndWaits shows.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.4220);
        fix.setLongitude(-122.0841);
        shadowOf(locations).simulateLocation(fix);
    }

    /** Runs the main looper until the splash opens its next screen (it waits about two seconds first). */
    private Intent nextScreen() throws InterruptedException {
        // Up to 80 rounds, each giving 100 ms of looper time and 100 ms of real sleep, which is
        // about 8 s of each. Null means nothing was started in that window.
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void freshInstallGoesToLoginAndSavesTheVersion() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextScreen();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The version name and the version code are saved in two different preference files.
        assertFalse(AppController_Thoddy.getSpIsFirstInstallThoddy().getString("appVersionName", "").isEmpty());
        assertFalse(AppController_Thoddy.getSpUserInfoThoddy().getString("appVersionCode", "").isEmpty());
        // The push id is kept where ChatService and the next start read it.
        assertFalse(AppController_Thoddy.getSpIsFirstInstallThoddy().getString("gcm_deviceId", "").isEmpty());
    }

    @Test
    public void signedInUserGoesToCheckInOrToThePushedChat() throws Exception {
        JSONObject me = TestBackend.login("splash@example.com", "Splash User").getJSONObject("me");
        // The login flag, user id and token are seeded as a signed-in session would leave them, so
        // the splash goes to CheckInActivity and sets logged_in.
        AppController_Thoddy.getSpIsLoginThoddy().edit().putBoolean("is_Login", true).commit();
        AppController_Thoddy.getSpUserInfoThoddy().edit().putString("UserId", me.getString("id"))
                .putString("Usertoken", me.getString("token")).commit();

        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(CheckInActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(AppController_Thoddy.logged_in);

        // TAB_MESSAGE "1" with a DIALOG_ID stands for a push; the splash must then open
        // MessagesActivity and pass the dialog id on.
        Intent push = new Intent(app, SplashActivity.class).putExtra("TAB_MESSAGE", "1").putExtra("DIALOG_ID", "d42");
        Robolectric.buildActivity(SplashActivity.class, push).setup();
        Intent next = nextScreen();
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("d42", next.getStringExtra("DIALOG_ID"));
    }

    @Test
    public void gpsOffAsksForLocationAndWaits() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // With GPS off nothing starts within the polling window; the positive button of the dialog
        // shown instead must open the location settings.
        assertNull(nextScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void offlineShowsTheNetworkAlertAndGoesOnOnceWhenANetworkComes() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(nextScreen());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.txt_networkAlert), message.getText().toString());

        // The user leaves and comes back; then wifi comes up, and later the phone moves to mobile data.
        splash.pause().stop().restart().start().resume();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // There is no saved session here, so the first usable network leads to LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The 3 s sleep is longer than the splash's roughly two-second wait, so any second start
        // posted on the move to mobile data would have run before the null check.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
