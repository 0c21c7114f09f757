/*
 * Tests that the other-user profile screen loads a profile from the backend, sends a connect
 * request, and reflects the connection state the backend keeps. setUp signs in a viewer and
 * creates a second user through Backdrop. open builds the screen with either a user id or a chat
 * id extra and waits for the name to appear, because the profile loads asynchronously. connected
 * asks the backend how one user stands with another, so each check reads the server's state rather
 * than the screen's.
 */
package com.norvarix.thoddy.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvarix.thoddy.Backdrop;
import com.norvarix.thoddy.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileViewActivityTest {
    /**
     * The signed-in viewer and the profile being viewed.
     */
    private JSONObject me, other;

    @Before
    public void setUp() throws Exception {
        me = Backdrop.signIn("Viewer");
        other = Backdrop.user("Other Person", 1, "June 10, 1988");
    }

    private static ProfileViewActivity open(String extra, int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileViewActivity.class).putExtra(extra, id);
        final ProfileViewActivity screen = Robolectric.buildActivity(ProfileViewActivity.class, intent).setup().get();
        // The name field stays empty until the backend answers, so a non-empty name shows that
        // loading is done.
        Backdrop.until("the profile shows", () -> ((TextView) screen.findViewById(R.id.txt_name_age)).length() > 0);
        return screen;
    }

    private int connected(JSONObject viewer, JSONObject user) throws Exception {
        // The connection value as seen from viewer: these tests observe 0 before anyone asks, 2
        // once viewer's own request is pending, and 1 once both have asked.
        return Backdrop.as(viewer, "profile", new JSONObject().put("id", user.getInt("id"))).getJSONObject("user").getInt("connected");
    }

    @Test
    public void connectSendsARequestAndBothAskingConnects() throws Exception {
        ProfileViewActivity screen = open("userid", other.getInt("id"));
        assertEquals("Other Person", ((TextView) screen.findViewById(R.id.txt_name_age)).getText().toString());
        assertEquals("Other Person likes meeting people", ((TextView) screen.findViewById(R.id.txt_user_description)).getText().toString());
        final Button action = screen.findViewById(R.id.btn_profile_action);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Connect", action.getText().toString());

        action.performClick();
        // The button is disabled once the request has been sent, so the wait ends on that.
        Backdrop.until("the request is sent", () -> !action.isEnabled());
        assertEquals("Request Pending.", action.getText().toString());
        assertEquals(2, connected(me, other));
        // The other side has not asked: its Connect is still open to it.
        assertEquals(0, connected(other, me));
        // A freshly opened screen shows the pending state too, so the state is loaded from the
        // backend rather than kept by the first screen.
        Button reopened = open("userid", other.getInt("id")).findViewById(R.id.btn_profile_action);
        assertEquals("Request Pending.", reopened.getText().toString());
        assertFalse(reopened.isEnabled());

        // The other user's own connect completes the pair, and both sides then read 1.
        Backdrop.as(other, "connect", new JSONObject().put("uid", me.getInt("id")));
        assertEquals(1, connected(me, other));
        assertEquals(1, connected(other, me));
        // Opened from a chat by the chat user id: connected, so no button.
        int chatId = Backdrop.as(me, "profile", new JSONObject().put("id", other.getInt("id"))).getJSONObject("user").getInt("quickblox");
        ProfileViewActivity fromChat = open("qbID", chatId);
        assertEquals("Other Person", ((TextView) fromChat.findViewById(R.id.txt_name_age)).getText().toString());
        assertEquals(View.GONE, fromChat.findViewById(R.id.btn_profile_action).getVisibility());
    }

    @Test
    public void anUnknownUserShowsAnError() throws Exception {
        // The id 999999 is taken to be unknown to the backend.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileViewActivity.class).putExtra("userid", 999999);
        ProfileViewActivity screen = Robolectric.buildActivity(ProfileViewActivity.class, intent).setup().get();
        Backdrop.until("the error shows", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error occurred while getting profile", ShadowToast.getTextOfLatestToast());
        // On a failed load the action button stays hidden and the name stays empty.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_profile_action).getVisibility());
        assertTrue(((TextView) screen.findViewById(R.id.txt_name_age)).getText().toString().isEmpty());
    }
}
