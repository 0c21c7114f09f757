/*
 * Checks the match screen the thoughts screen opens after a check-in with a thought: showing a
 * match, accepting it on both sides, skipping, sharing, checking out, leaving the place's radius,
 * and answering on a dropped network. Each test signs a user in and sets the global position to
 * its own "home" coordinates; waitAt then sets the global place and thought, builds the screen,
 * and creates the poll service that the screen asks to start. matchedWith checks a new user and
 * this one in at home with the same thought before the screen opens, so the first poll finds the
 * match. Matched users the other side acts for are driven through Backdrop.as, and tearDown
 * destroys the poll service a test left running.
 */
package com.norvarix.thoddy.activity;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.Backdrop;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.models.Place;
import com.norvarix.thoddy.models.Thought;
import com.norvarix.thoddy.service.Execute_Poll_ForMatchUser_Service;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import static com.norvarix.thoddy.Backdrop.LAT;
import static com.norvarix.thoddy.Backdrop.LNG;
import static com.norvarix.thoddy.Backdrop.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Waiting for a match at a place with a thought, with the poll service, and what one does then. */
@RunWith(RobolectricTestRunner.class)
public class MatchActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The home position all check-ins in a test share; the fields are set up again for each test
     * instance.
     */
    private final double[] home = Backdrop.somewhere();
    private JSONObject me;
    private MatchActivity activity;
    /**
     * The poll service the test created; null when none runs or a test has already destroyed it.
     */
    private ServiceController<Execute_Poll_ForMatchUser_Service> poll;

    @Before
    public void setUp() throws Exception {
        me = Backdrop.signIn("Morgan Hale");
        // A static field, so it is reset here rather than carried over from an earlier test.
        MatchActivity.broadCast_received = false;
        AppController_Thoddy.latitude = home[0];
        AppController_Thoddy.longitude = home[1];
    }

    @After
    public void tearDown() {
        // Tests that destroy the service themselves set the field to null, so it is not destroyed
        // twice.
        if (poll != null) poll.destroy();
    }

    /** Opens matching as the thoughts screen leaves it once the user has checked in there with that thought. */
    private void waitAt(Place place, int thoughtId, String thoughtName) throws Exception {
        // The screen reads the global place and thought, so they must be set before it is built.
        AppController_Thoddy.place = place;
        AppController_Thoddy.thought = new Thought(thoughtId, thoughtName);
        activity = Robolectric.buildActivity(MatchActivity.class).setup().get();
        // matching starts the poll service, which the test runs
        assertEquals(Execute_Poll_ForMatchUser_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Creating the service calls only onCreate; the started request checked above is not run
        // by itself.
        poll = Robolectric.buildService(Execute_Poll_ForMatchUser_Service.class).create();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each call takes one intent off the queue, so inside until every poll discards any other
     * screen started before the wanted one.
     */
    private boolean started(Class<?> screen) {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName());
    }

    private void matchShown() throws Exception {
        until("the match shows", () -> activity.findViewById(R.id.panelMatch).getVisibility() == View.VISIBLE);
    }

    /** A new user and this one check in at home with that thought, and matching shows the new user. */
    private JSONObject matchedWith(String name, String birthday, int thoughtId, String thoughtName) throws Exception {
        JSONObject other = Backdrop.user(name, 1, birthday);
        // The other user checks in first, then this user, both at home with the same thought,
        // before the screen opens.
        Backdrop.checkIn(other, "home", home[0], home[1], thoughtId);
        Backdrop.checkIn(me, "home", home[0], home[1], thoughtId);
        waitAt(Place.home(), thoughtId, thoughtName);
        matchShown();
        return other;
    }

    /** The title of the notification showing, "" when none shows. */
    private String notified() {
        // Reads the notification with id 0, so a later notification with that id replaces the
        // title seen here.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        return shown == null ? "" : shown.extras.getString(Notification.EXTRA_TITLE);
    }

    /** On a fresh install, with the notification settings never opened, the match and the connection notify. */
    @Test
    public void showsTheMatchAndAcceptingOnBothSidesConnectsThem() throws Exception {
        JSONObject vera = matchedWith("Vera Quinn", "June 14, 1988", 10, "#board games");
        // Only the first name is shown.
        assertEquals("Vera", text(R.id.txtName));
        // The place line joins "@", the place name and the thought.
        assertEquals("@Home #board games", text(R.id.txtPlace));
        assertEquals("Vera Quinn likes meeting people", text(R.id.txtDescription));
        assertEquals("New Match", notified());

        activity.findViewById(R.id.btnAccept).performClick();
        // Accepting sends a request and waits for the other side rather than connecting at once.
        until("the request is sent", () -> Backdrop.dialogMessage().startsWith("You'll be notified when Vera accepts"));
        // Vera polls with match false and lastcon "0" to read the offer this user just made, then
        // accepts it by its id.
        JSONObject offer = Backdrop.as(vera, "poll", new JSONObject().put("match", false).put("lastcon", "0")).getJSONObject("offmatch");
        Backdrop.as(vera, "respondMatch", new JSONObject().put("match", offer.getInt("id")).put("response", true));

        // Polled because the connection arrives through the poll service.
        until("the connection is stored", () -> AppController_Thoddy.getDBHelper().isMatchUserIdExists(vera.getString("id")));
        // The stored connection row is read by this user's own id.
        Cursor row = AppController_Thoddy.getDBHelper().getMatchUserInfoRequest(me.getString("id"));
        assertEquals("Vera Quinn", row.getString(row.getColumnIndex("name")));
        assertEquals("#board games", row.getString(row.getColumnIndex("thought")));
        // The stored connection gets a non-empty quickblox value.
        assertFalse(row.getString(row.getColumnIndex("quickblox")).isEmpty());
        // A second notification replaces the match notification's title with "Connected".
        until("the connection notifies", () -> "Connected".equals(notified()));
    }

    /** A match is known by the other user's id, so skipping it leaves another stored conversation alone. */
    @Test
    public void skipSharesAndChecksOut() throws Exception {
        String sam = Backdrop.user("Sam Reed", 1, "May 02, 1990").getString("id");
        // A stored conversation with another user and one message, which skipping Riley must not
        // touch.
        AppController_Thoddy.getDBHelper().saveMatchUserInfoRequest("1", sam, "Sam Reed", "1", "1990-05-02", "",
                "#movies", "dialog-sam", "", "36", me.getString("id"), 1, 0, 77, "Home", false, 0);
        AppController_Thoddy.getDBHelper().saveMessage("dialog-sam", "hi", "m-1", 77, 1000, null, null, false, true, "");
        JSONObject riley = matchedWith("Riley Stone", "May 02, 1991", 12, "#movies");
        // The static matched user id is the new user's, which skip and answer act on.
        assertEquals(riley.getString("id"), MatchActivity.matched_user_id);
        activity.findViewById(R.id.btnSkip).performClick();
        until("matching goes on", () -> activity.findViewById(R.id.panelNoMatch).getVisibility() == View.VISIBLE);
        // a no ends the match for both
        assertFalse(Backdrop.as(riley, "poll", new JSONObject().put("match", true)).has("match"));
        // The other stored match and its message survive the skip.
        assertTrue(AppController_Thoddy.getDBHelper().isMatchUserIdExists(sam));
        assertEquals(1, AppController_Thoddy.getDBHelper().getMessages("dialog-sam").size());

        shadowOf(activity).clickMenuItem(R.id.action_share_both);
        // Sharing opens a chooser that wraps the real share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text names the place first and then the thought.
        assertTrue(shared, shared.startsWith("I'm at Home") && shared.contains("thinking of: #movies"));

        activity.findViewById(R.id.btnCheckOut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("check-in opens again", () -> started(CheckInActivity.class));
        // Polled because the checkout call finishes in the background; setting a thought at home
        // afterwards must get status "6030".
        until("the backend has checked the user out", () -> "6030".equals(Backdrop.as(me, "thought/set",
                new JSONObject().put("id", 12).put("place_id", "home")).getString("status")));
    }

    @Test
    public void leavingThePlacesRadiusChecksOut() throws Exception {
        // Checks in at the coffee house with thought 1 before the screen opens with that place.
        Backdrop.checkIn(me, "101", 1);
        AppController_Thoddy.latitude = 37.4330; // 1.2 km north; the coffee house takes 800 m
        // The place sits at Backdrop's LAT and LNG, so the moved global latitude puts the user
        // outside its 800 m.
        waitAt(new Place("Shoreline Coffee House", "101", "", LAT, LNG, "", false, false), 1, "#coffee");
        // Leaving the radius both finishes the match screen and reopens check-in.
        until("matching ends", () -> activity.isFinishing() && started(CheckInActivity.class));
    }

    @Test
    public void answeringOnADroppedNetworkSaysSoAndKeepsTheMatch() throws Exception {
        JSONObject kim = matchedWith("Kim Ward", "March 03, 1987", 7, "#hiking");
        // Destroyed and nulled before connections drop, so tearDown does not destroy it again.
        poll.destroy();
        poll = null;
        Backdrop.dropConnections(true);
        try {
            activity.findViewById(R.id.btnAccept).performClick();
            until("the network alert", () -> activity.getString(R.string.txt_networkAlert).equals(Backdrop.dialogMessage()));
        } finally {
            Backdrop.dropConnections(false);
        }
        assertTrue(AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_Login", false));
        // The failed answer leaves the matched user in place.
        assertEquals(kim.getString("id"), MatchActivity.matched_user_id);
    }

    @Test
    public void withoutAThoughtOnlyThePlaceIsShared() throws Exception {
        Backdrop.checkIn(me, "home", home[0], home[1], 2);
        waitAt(Place.home(), 2, "#music");
        // The thought is cleared after the screen opened, so sharing sees no thought.
        AppController_Thoddy.thought = null;
        shadowOf(activity).clickMenuItem(R.id.action_share_thought);
        shadowOf(activity).clickMenuItem(R.id.action_share_both);
        // With no thought, neither the thought share nor the combined share starts anything.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(activity).clickMenuItem(R.id.action_share_location);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Sharing the place alone still works.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("I'm at Home"));
    }

    @Test
    public void aClosedMatchScreenIgnoresCheckouts() throws Exception {
        // The screen needs a place even though it is closed right away.
        AppController_Thoddy.place = Place.home();
        ActivityController<MatchActivity> closed = Robolectric.buildActivity(MatchActivity.class).setup();
        // Takes the screen through to destroy before sending the broadcast.
        closed.pause().stop().destroy();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        app.sendBroadcast(new Intent("checkout"));
        // Delivers the broadcast before checking that nothing started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
