/*
 * Checks the check-in screen against the test backend: the three nearest places on cards, a fourth
 * card counting the rest, and checking in from a card, by password or at home. Setup signs a user
 * in and builds the screen, then waits until the first card has text, so every test starts with
 * the nearby lookup already answered. The untilStarted helper watches the started-activity queue
 * and keeps the intent for the expected screen in next, which the assertions then read. The
 * network test drops and restores connections around its click. The location test alone drives the
 * permission result and toggles providers itself.
 */
package com.norvarix.thoddy.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.Backdrop;
import com.norvarix.thoddy.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.norvarix.thoddy.Backdrop.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Nearby places on the check-in cards, and checking in from them. */
@RunWith(RobolectricTestRunner.class)
public class CheckInActivityTest {
    /**
     * The signed-in user's backend record, used to call the backend as this user after the screen
     * has acted.
     */
    private JSONObject me;
    private CheckInActivity activity;
    /**
     * Intent of the expected screen once untilStarted has seen it; JUnit builds a fresh instance
     * per test, so it starts null and untilStarted is meant to run once per test.
     */
    private Intent next;

    @Before
    public void setUp() throws Exception {
        me = Backdrop.signIn("Casey Walker");
        activity = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        // Polling the first card rather than asserting at once gives the background lookup time to
        // answer.
        until("the cards show the nearby places", () -> text(R.id.txtLoc1).length() > 0);
    }

    private String text(int id) {
        TextView view = (TextView) activity.findViewById(id);
        // A missing view reads as "" so the wait condition is simply false instead of throwing
        // while the layout is not ready.
        return view == null ? "" : view.getText().toString();
    }

    private void untilStarted(Class<?> screen) throws Exception {
        until(screen.getSimpleName() + " starts", () -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Each poll takes one intent off the queue and discards any that are not the wanted
            // screen, but a match stays in next, so later polls keep succeeding.
            if (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(screen.getName())) next = started;
            return next != null;
        });
    }

    @Test
    public void nearbyPlacesFillTheCardsNearestFirstAndAnOpenPlaceChecksIn() throws Exception {
        assertEquals("Shoreline Coffee House", text(R.id.txtLoc1));
        assertEquals("Rooftop Lounge", text(R.id.txtLoc2));
        assertEquals("Charleston Park", text(R.id.txtLoc3));
        // seven places have the fix within their radius; the jazz bar 1.2 km off takes 1 km
        assertEquals("View 4 more places", text(R.id.txtLoc4));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardview4).getVisibility());
        // All seven places are kept globally even though only three get cards: 7 - 3 = 4 gives the
        // count on the fourth card.
        assertEquals(7, AppController_Thoddy.checkInList.size());

        activity.findViewById(R.id.cardview1).performClick();
        untilStarted(ThoughtsActivity.class);
        // Checking in also loads the thoughts list before the thoughts screen starts, so it
        // already holds 12 entries here.
        assertEquals(12, AppController_Thoddy.thoughtsList.size());
        // The intent extras for the thoughts screen come from the check-in answer for the first
        // card's place.
        assertEquals("3", next.getStringExtra("ad_id"));
        assertTrue(next.getStringExtra("ad_image").endsWith("/ads/3.png"));
        assertEquals(4, next.getIntExtra("fs_id", 0));
        assertEquals(5, next.getIntExtra("fs_timeout", 0));
    }

    @Test
    public void aProtectedPlaceAsksForItsPasswordAgainUntilItIsRight() throws Exception {
        activity.findViewById(R.id.cardview2).performClick();
        // The click's dialog only appears once queued main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rooftop Lounge is protected. Enter its password to check in.", Backdrop.dialogMessage());
        // Confirm stays disabled while the password field is empty.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        Backdrop.find(dialog.getWindow().getDecorView(), EditText.class).setText("open up");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong password shows the retry message instead of closing the prompt, so the user can
        // answer again.
        until("the wrong password is turned down", () -> "Incorrect password. Please try again.".equals(Backdrop.dialogMessage()));

        // Reads the latest dialog again, because the retry may be shown in a new dialog.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Backdrop.find(dialog.getWindow().getDecorView(), EditText.class).setText("sesame");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        untilStarted(ThoughtsActivity.class);
        // The right password checks in, and the global place becomes the protected place.
        assertEquals("102", AppController_Thoddy.place.getId());
    }

    @Test
    public void skipChecksInAtHome() throws Exception {
        activity.findViewById(R.id.btnSkip).performClick();
        untilStarted(ThoughtsActivity.class);
        // the backend has the user at home now: a thought can be set there
        JSONObject set = Backdrop.as(me, "thought/set", new JSONObject().put("id", 5).put("place_id", "home"));
        assertEquals("1000", set.getString("status"));
    }

    @Test
    public void checkingInOnADroppedNetworkSaysSoAndKeepsTheSession() throws Exception {
        // Restoring connections in finally keeps later tests online even if the wait times out.
        Backdrop.dropConnections(true);
        try {
            activity.findViewById(R.id.btnSkip).performClick();
            until("the network alert", () -> activity.getString(R.string.txt_networkAlert).equals(Backdrop.dialogMessage()));
        } finally {
            Backdrop.dropConnections(false);
        }
        // A failed call must not log the user out.
        assertTrue(AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_Login", false));
    }

    /** Location allowed: updates come from a provider only when one is on. */
    @Test
    public void locationUpdatesNeedAProvider() throws Exception {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Every provider is turned off before the screen is built, so no updates can start from
        // setup.
        for (String provider : locations.getAllProviders())
            shadowOf(locations).setProviderEnabled(provider, false);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<CheckInActivity> controller = Robolectric.buildActivity(CheckInActivity.class).setup();
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // Passes the permission answer straight to the screen with request code 101, as the system
        // would after asking.
        controller.get().onRequestPermissionsResult(101, asked, granted);
        // With permission but no enabled provider, no listener is registered.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.get().onRequestPermissionsResult(101, asked, granted);
        // The same answer with GPS enabled registers a listener, so the registration depends on
        // the provider state at that moment.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
