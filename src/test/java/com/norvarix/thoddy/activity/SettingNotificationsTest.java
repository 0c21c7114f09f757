/*
 * Checks that every notification switch starts on, and that toggling by card or by switch is
 * stored as the strings "true" or "false" when Back or Up leaves the screen. A second screen
 * instance must then show the stored states. The stored values are read from the shared
 * preferences returned by getSpMatchPrefGMOOH.
 */
package com.norvarix.thoddy.activity;

import android.content.SharedPreferences;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.utils.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingNotificationsTest {

    private static boolean on(SettingNotifications screen, int id) {
        return ((Switch) screen.findViewById(id)).isChecked();
    }

    @Test
    public void theSwitchesAreStoredAndShownAgain() throws Exception {
        SettingNotifications screen = Robolectric.buildActivity(SettingNotifications.class).setup().get();
        // Nothing chosen yet: every notice is on.
        assertTrue(on(screen, R.id.switch_newMatches) && on(screen, R.id.switch_newFriends) && on(screen, R.id.switch_newMessages));

        // Clicking the matches card turns its switch off, just as clicking the messages switch
        // itself does.
        screen.findViewById(R.id.cardMatches).performClick();
        screen.findViewById(R.id.switch_newMessages).performClick();
        assertFalse(on(screen, R.id.switch_newMatches));
        assertFalse(on(screen, R.id.switch_newMessages));
        // The values are checked only after Back; friends is never touched yet is stored as
        // "true", so all three keys are written on leaving.
        screen.onBackPressed();

        SharedPreferences prefs = AppController_Thoddy.getSpMatchPrefGMOOH();
        assertEquals("false", prefs.getString("newMatches", ""));
        assertEquals("true", prefs.getString("friends", ""));
        assertEquals("false", prefs.getString("messages", ""));

        // A fresh instance must read back the states that were just stored rather than the all-on
        // default.
        SettingNotifications again = Robolectric.buildActivity(SettingNotifications.class).setup().get();
        assertFalse(on(again, R.id.switch_newMatches));
        assertTrue(on(again, R.id.switch_newFriends));
        assertFalse(on(again, R.id.switch_newMessages));
        // Turned back on by its card, and Up stores as Back does.
        again.findViewById(R.id.cardMessages).performClick();
        again.findViewById(R.id.switch_newFriends).performClick();
        // The test asserts right after Up with no looper idling, so storing must happen
        // synchronously while the menu item is handled.
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertEquals("true", prefs.getString("messages", ""));
        assertEquals("false", prefs.getString("friends", ""));
    }
}
