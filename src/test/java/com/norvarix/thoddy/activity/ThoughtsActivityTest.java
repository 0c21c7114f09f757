/*
 * Reaches the thoughts screen the way the app does. The test signs in, opens check-in, waits for
 * its cards, clicks a place card or Skip, and builds ThoughtsActivity from the intent check-in
 * started. A place card brings twelve thoughts, a banner and a timed full-screen ad, and its fab
 * sends a suggestion. Skip brings a list with no ads, where search narrows the list to one thought
 * and picking it starts matching.
 */
package com.norvarix.thoddy.activity;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.Backdrop;
import com.norvarix.thoddy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static com.norvarix.thoddy.Backdrop.rows;
import static com.norvarix.thoddy.Backdrop.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The thoughts at a place: the list, its search, suggesting one, the ads, and picking one. */
@RunWith(RobolectricTestRunner.class)
public class ThoughtsActivityTest {
    private ThoughtsActivity activity;
    private RecyclerView list;
    /**
     * Holds the last started intent that matched the screen startedNext was asked about; a test
     * resets it to null to demand a fresh start.
     */
    private Intent next;

    /** Checks in from the cards (that card, or Skip) and opens the thoughts as the check-in does. */
    private void checkInFrom(int view) throws Exception {
        Backdrop.signIn("Frankie Moss");
        CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        until("the cards fill", () -> AppController_Thoddy.checkInList.size() > 0);
        checkIn.findViewById(view).performClick();
        until("the check-in answers", () -> startedNext(ThoughtsActivity.class));
        activity = Robolectric.buildActivity(ThoughtsActivity.class, next).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recyclerThoughts);
    }

    /**
     * Takes one started intent per call and keeps it in next only if it targets the given screen;
     * otherwise next keeps its earlier value. Intents for other screens are discarded, so a later
     * call cannot see them.
     */
    private boolean startedNext(Class<?> screen) {
        Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        next = started != null && started.getComponent() != null && started.getComponent().getClassName().equals(screen.getName()) ? started : next;
        return next != null && next.getComponent().getClassName().equals(screen.getName());
    }

    @Test
    public void showsThePlacesAdsAndTakesASuggestion() throws Exception {
        checkInFrom(R.id.cardview1);
        assertEquals(12, rows(list, R.id.txtStr1).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_layout).getVisibility());
        next = null;
        until("the full-screen ad opens", () -> startedNext(FullScreen_Dialog_Activity.class));
        // The ad arrives as extras: an image path ending in the ad's file name and a timeout of 5.
        assertTrue(next.getStringExtra("image_full").endsWith("/ads/4.png"));
        assertEquals(5, next.getIntExtra("timeout", 0));

        FullScreen_Dialog_Activity ad = Robolectric.buildActivity(FullScreen_Dialog_Activity.class, next).setup().get();
        // Clicking the full-screen image opens the ad's link as the data of the started intent.
        ad.findViewById(R.id.full_image).performClick();
        assertEquals("https://example.org/ads/happy-hour", shadowOf(ad).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.fab).performClick();
        // The fab opens a suggestion dialog; success shows the same "Feedback sent" message as
        // settings feedback.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Backdrop.find(dialog.getWindow().getDecorView(), EditText.class).setText("chess");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the suggestion is sent", () -> "Feedback sent".equals(Backdrop.dialogMessage()));
    }

    @Test
    public void withoutAdsFindsAThoughtAndPickingItStartsMatching() throws Exception {
        checkInFrom(R.id.btnSkip);
        // home has no ads: no banner, and no full-screen ad opens
        assertEquals(View.GONE, activity.findViewById(R.id.ad_layout).getVisibility());
        // Drains every intent the screen started; a full-screen ad among them fails the test, and
        // a null component counts as "".
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            assertNotEquals(FullScreen_Dialog_Activity.class.getName(), started.getComponent() == null ? "" : started.getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("hik");
        // Typing "hik" must leave only the hiking thought.
        assertEquals(Collections.singletonList("hiking"), rows(list, R.id.txtStr1));

        Backdrop.tap(list, 0);
        next = null;
        until("matching starts", () -> startedNext(MatchActivity.class));
        // The picked thought is stored on AppController_Thoddy under its name with a "#" prefix.
        assertEquals("#hiking", AppController_Thoddy.thought.getName());
    }
}
