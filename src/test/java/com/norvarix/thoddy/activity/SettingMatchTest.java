/*
 * Checks the match-preferences screen from stored values to a saved result. A user is logged in on
 * the test backend, and seeded preferences are committed before the screen is built. The test then
 * checks the labels and the gender radio button, moves the range-bar pins with synthetic taps, and
 * presses Up. The new values must end up both in local preferences and on the backend, which is
 * read back by logging in again.
 */
package com.norvarix.thoddy.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.TestBackend;
import com.norvarix.thoddy.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingMatchTest {

    /**
     * Sends a down and an up with the same timestamp at horizontal position x and the bar's
     * vertical middle, so the bar sees a tap with no movement in between.
     */
    private static void tap(View bar, float x) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    private static String text(SettingMatch screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStoredPreferencesMovesThePinsAndSavesOnUp() throws Exception {
        TestBackend.start();
        // The nanoTime suffix gives each run its own address, so the login never reuses a user
        // from an earlier run.
        String email = "prefs" + System.nanoTime() + "@example.com";
        JSONObject me = TestBackend.login(email, "Pref User").getJSONObject("me");
        // The Basic credentials are built from this user's id and token and set before the screen
        // opens.
        AppUtils.base64EncodedCredentials = "Basic " + android.util.Base64.encodeToString(
                (me.getString("id") + ":" + me.getString("token")).getBytes(), android.util.Base64.NO_WRAP);
        // commit() writes synchronously, so the values are stored before setup() builds the
        // screen; Gender "2" must show as the female radio button being checked.
        AppController_Thoddy.getSpmatchPrefThoddy().edit().putString("AgeMin", "25").putString("AgeMax", "40")
                .putString("Distance", "10").putString("Gender", "2").commit();

        SettingMatch screen = Robolectric.buildActivity(SettingMatch.class).setup().get();
        assertEquals("Age (25 - 40)", text(screen, R.id.txt_rangeBar_age));
        assertEquals("Distance (10mi)", text(screen, R.id.txt_rangeBar_distance));
        assertTrue(((RadioButton) screen.findViewById(R.id.radioButton_female)).isChecked());

        View age = screen.findViewById(R.id.rangeBar_age);
        View distance = screen.findViewById(R.id.rangeBar_distance);
        // Taps are placed by pixel, so the bar must already be laid out; with a zero width every
        // tap would land at 0.
        assertTrue(age.getWidth() > 0);
        // A touch moves the nearer pin: the far right end takes the right pin, the far left the left one.
        tap(age, age.getWidth());
        assertEquals("Age (25 - 100)", text(screen, R.id.txt_rangeBar_age));
        tap(age, 0);
        // Starting from 25-40, the right-end tap moves the maximum to 100, and the left-end tap
        // then moves the minimum to 18, the bar's lower end.
        assertEquals("Age (18 - 100)", text(screen, R.id.txt_rangeBar_age));
        tap(distance, distance.getWidth());
        assertEquals("Distance (100mi)", text(screen, R.id.txt_rangeBar_distance));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up to 100 rounds of a real 50 ms sleep plus 100 ms of looper time, so background work
        // can post back and finish the screen; the loop stops as soon as the screen is finishing.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(screen.isFinishing());
        assertEquals("18", AppController_Thoddy.getSpmatchPrefThoddy().getString("AgeMin", ""));
        assertEquals("100", AppController_Thoddy.getSpmatchPrefThoddy().getString("AgeMax", ""));
        assertEquals("100", AppController_Thoddy.getSpmatchPrefThoddy().getString("Distance", ""));
        // Logging in again returns the preferences the backend holds, which proves the save went
        // beyond local storage; gender stays 2 as seeded.
        JSONObject saved = TestBackend.login(email, "").getJSONObject("preferences");
        assertEquals(100, saved.getInt("agemax"));
        assertEquals(2, saved.getInt("gender"));
    }
}
