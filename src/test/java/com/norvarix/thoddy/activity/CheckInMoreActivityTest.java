/*
 * Checks the full nearby-places list opened from the check-in cards: listing, case-insensitive
 * search, refreshing at a new position, and checking in from a row. Every test signs a user in
 * first and builds its own screen. Positions reach the screen in two ways: one test writes the
 * global latitude and longitude directly, and another sends a fix through the location manager
 * after the cards screen has registered for updates. Other tests cover a refused lookup, a
 * position with no places near it, and a dropped network while checking in.
 */
package com.norvarix.thoddy.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.Backdrop;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static com.norvarix.thoddy.Backdrop.rows;
import static com.norvarix.thoddy.Backdrop.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** More places: the whole nearby list, its search and its refresh. */
@RunWith(RobolectricTestRunner.class)
public class CheckInMoreActivityTest {
    @Before
    public void setUp() throws Exception {
        // Each test runs as a freshly signed-in user.
        Backdrop.signIn("Devon Marsh");
    }

    @Test
    public void listsEveryNearbyPlaceFindsOneRefreshesWhereTheUserIsAndChecksIn() throws Exception {
        CheckInMoreActivity activity = Robolectric.buildActivity(CheckInMoreActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerMore);
        // Waits for all seven rows, since the lookup answers in the background.
        until("the places are listed", () -> rows(list, R.id.txtStr1).size() == 7);
        assertEquals("Shoreline Coffee House", rows(list, R.id.txtStr1).get(0));
        assertEquals("1600 Shoreline Blvd", rows(list, R.id.txtStr2).get(0));
        // The banner is hidden until its ad loads, so it is polled too.
        until("the banner ad shows", () -> activity.findViewById(R.id.ad_layout).getVisibility() == View.VISIBLE);

        // The search field stays hidden until the search menu item is chosen.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        EditText search = (EditText) activity.findViewById(R.id.edtSearch);
        assertEquals(View.VISIBLE, search.getVisibility());
        // Upper-case "PARK" still finds "Charleston Park", so the filter ignores case and filters
        // as the text changes, without a submit.
        search.setText("PARK");
        assertEquals(Collections.singletonList("Charleston Park"), rows(list, R.id.txtStr1));
        // Emptying the search restores the full list before the refresh, which is compared against
        // a single place.
        search.setText("");

        // the user has moved across the bay; pulling the list down asks again
        AppController_Thoddy.latitude = 37.7950;
        AppController_Thoddy.longitude = -122.3940;
        // Calls the pull-to-refresh handler directly instead of simulating the gesture.
        activity.onRefresh();
        until("the list is refreshed", () -> rows(list, R.id.txtStr1).equals(Arrays.asList("Ferry Market Hall")));

        // Row 0 is now the only place, Ferry Market Hall, whose id is checked below.
        Backdrop.tap(list, 0);
        until("the check-in opens the thoughts", () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(ThoughtsActivity.class.getName());
        });
        assertEquals("109", AppController_Thoddy.place.getId());
    }

    @Test
    public void opensFromTheCardsAndARefreshAfterTheDeviceMovesListsThePlacesAtTheNewFix() throws Exception {
        // Permission and an enabled GPS provider must be in place before the cards screen is
        // built, so it registers for location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<CheckInActivity> cards = Robolectric.buildActivity(CheckInActivity.class).setup();
        until("the cards offer more places", () -> "View 4 more places".equals(((TextView) cards.get().findViewById(R.id.txtLoc4)).getText().toString()));
        cards.get().findViewById(R.id.cardview4).performClick();
        // The cards screen hands over to the more-places screen and finishes itself.
        Intent more = shadowOf(cards.get()).getNextStartedActivity();
        assertTrue(cards.get().isFinishing());
        // Takes the finishing cards screen through to destroy, so only the more-places screen is
        // live when the position changes.
        cards.pause().stop().destroy();

        // Built from the intent the cards screen sent, so it opens as the real app opens it.
        CheckInMoreActivity activity = Robolectric.buildActivity(CheckInMoreActivity.class, more).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerMore);
        until("the places are listed", () -> rows(list, R.id.txtStr1).size() == 7);
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(37.4320);
        moved.setLongitude(-122.0850);
        // The fix gets the current time.
        moved.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(moved);
        // Runs queued main-thread work so the location update is handled before the refresh.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onRefresh();
        // Only the three places near the simulated fix remain, so the refresh used the new
        // position and not the one the list was first built from.
        until("the list is refreshed", () -> rows(list, R.id.txtStr1).equals(Arrays.asList("Landings Jazz Bar", "Garcia Avenue Gym", "Amphitheatre Food Hall")));
    }

    @Test
    public void aFailedLookupSaysSoAndLeavesTheScreenUsable() throws Exception {
        // Replaces the session's credentials before the screen is built, so its very first lookup
        // is the one expected to fail.
        AppUtils.base64EncodedCredentials = "Basic bm9ib2R5Om5vdGhpbmc=";
        CheckInMoreActivity activity = Robolectric.buildActivity(CheckInMoreActivity.class).setup().get();
        until("the lookup fails", () -> "Error retrieving nearby locations.".equals(ShadowToast.getTextOfLatestToast()));
        // A dialog was shown during the lookup and must be closed after the failure; if no dialog
        // had been shown this line would throw.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failure stays on this screen rather than moving on.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nothingNearbySaysSo() throws Exception {
        // A position that the test expects to have no places near it.
        double[] nowhere = Backdrop.somewhere();
        AppController_Thoddy.latitude = nowhere[0];
        AppController_Thoddy.longitude = nowhere[1];
        CheckInMoreActivity activity = Robolectric.buildActivity(CheckInMoreActivity.class).setup().get();
        until("the lookup answers", () -> "No nearby locations found.".equals(ShadowToast.getTextOfLatestToast()));
        // An empty answer shows the no-internet layout with the no-check-in title, in addition to
        // the toast.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noInternet_Layout).getVisibility());
        assertEquals(activity.getString(R.string.noCheckInFound), ((TextView) activity.findViewById(R.id.error_title)).getText().toString());
    }

    @Test
    public void checkingInOnADroppedNetworkShowsTheNoInternetLayout() throws Exception {
        CheckInMoreActivity activity = Robolectric.buildActivity(CheckInMoreActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerMore);
        // The list must be loaded before connections drop, so only the check-in call fails.
        until("the places are listed", () -> rows(list, R.id.txtStr1).size() == 7);
        Backdrop.dropConnections(true);
        try {
            Backdrop.tap(list, 0);
            until("the no-internet layout shows", () -> activity.findViewById(R.id.noInternet_Layout).getVisibility() == View.VISIBLE);
        } finally {
            Backdrop.dropConnections(false);
        }
        // The dropped call leaves the login flag set.
        assertTrue(AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_Login", false));
    }
}
