/*
 * Tests that a match found by the polling service while the user is away opens
 * PromptMatchActivity, and that accepting it leads to a stored connection. The signed-in user and
 * a second user check in at the same random point, the service is started, and started activities
 * are drained until the prompt appears. Accepting shows a confirmation whose OK finishes the
 * screen and sets the service's checked-in and matched flags back to true. The other user then
 * answers the match through the backend, and the test waits for the local database to record the
 * connection.
 */
package com.norvarix.thoddy.activity;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.Backdrop;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.service.Execute_Poll_ForMatchUser_Service;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import static com.norvarix.thoddy.Backdrop.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A match found while the user is away from the matching screen prompts them. */
@RunWith(RobolectricTestRunner.class)
public class PromptMatchActivityTest {
    /**
     * A field rather than a local, because the waiting lambda assigns it and a lambda cannot
     * assign a local variable.
     */
    private Intent prompt;

    @Test
    public void promptsForAMatchFoundWhileAwayAndAcceptingConnects() throws Exception {
        JSONObject me = Backdrop.signIn("Jordan Pike");
        double[] home = Backdrop.somewhere();
        // The app's current location is set to the same point where both users check in.
        AppController_Thoddy.latitude = home[0];
        AppController_Thoddy.longitude = home[1];
        Backdrop.checkIn(me, "home", home[0], home[1], 3);
        JSONObject pat = Backdrop.user("Pat Ellis", 1, "January 20, 1985");
        Backdrop.checkIn(pat, "home", home[0], home[1], 3);
        ServiceController<Execute_Poll_ForMatchUser_Service> poll =
                Robolectric.buildService(Execute_Poll_ForMatchUser_Service.class).create();
        until("the prompt opens", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Activities other than the prompt are skipped; the first prompt intent seen is kept.
            if (next != null && next.getComponent().getClassName().equals(PromptMatchActivity.class.getName())) prompt = next;
            return prompt != null;
        });

        PromptMatchActivity activity = Robolectric.buildActivity(PromptMatchActivity.class, prompt).setup().get();
        // Only the first name is shown; the description is the full profile text.
        assertEquals("Pat", ((TextView) activity.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Pat Ellis likes meeting people", ((TextView) activity.findViewById(R.id.txtDescription)).getText().toString());

        Execute_Poll_ForMatchUser_Service.isCheckedIn = false;
        // Clearing both flags first means the check after OK proves that OK set them again.
        Execute_Poll_ForMatchUser_Service.isMatched = false;
        activity.findViewById(R.id.btnAccept).performClick();
        // The answer goes to the backend asynchronously; the confirmation text shows that it went
        // through.
        until("the answer is sent", () -> Backdrop.dialogMessage().startsWith("You'll be notified when Pat accepts"));
        // The confirmation stays on this screen until its OK, which resumes polling for matches.
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(Execute_Poll_ForMatchUser_Service.isCheckedIn && Execute_Poll_ForMatchUser_Service.isMatched);
        // As Pat, fetch the pending match offer, then accept it by its id; the backend reports the
        // pair as connected.
        JSONObject offer = Backdrop.as(pat, "poll", new JSONObject().put("match", true)).getJSONObject("match");
        assertTrue(Backdrop.as(pat, "respondMatch", new JSONObject().put("match", offer.getInt("id")).put("response", true))
                .getBoolean("connected"));
        // The connection reaches the local database asynchronously, so the test waits for Pat's id
        // to appear.
        until("the connection is stored", () -> AppController_Thoddy.getDBHelper().isMatchUserIdExists(pat.getString("id")));
        // Stops the service so that its polling does not carry into other tests.
        poll.destroy();
    }
}
