/*
 * Helpers for Robolectric tests that run screens against the local test backend. user and signIn
 * make fresh accounts through TestBackend. signIn also writes the preferences, static fields and
 * credentials the app reads when signed in, and resets the static lists and flags that the
 * check-in and poll code keep between tests. as, checkIn and somewhere let a test act as other
 * users and place them; until drives the main looper while background answers arrive; rows, find,
 * tap and dialogMessage read and operate views.
 */
package com.norvarix.thoddy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norvarix.thoddy.activity.CheckInActivity;
import com.norvarix.thoddy.quickblox.ChatService;
import com.norvarix.thoddy.service.Execute_Poll_ForMatchUser_Service;
import com.norvarix.thoddy.utils.AppUtils;

import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the screens that run on the backend stand-in: users made at the backend (one
 * of them signed in on the device the way LoginActivity leaves it), calls as another user, a wait
 * that runs the main looper until background work has landed, and reading and tapping list rows.
 */
public final class Backdrop {
    /** The fix the tests stand at; seed.json has places around it. */
    public static final double LAT = 37.4220, LNG = -122.0841;

    private Backdrop() {
    }

    /** A new user at the backend with a saved profile; the answer's "me" (id, token, ...). */
    public static JSONObject user(String name, int gender, String birthday) throws Exception {
        // This starts the backend only if nothing listens on its port yet, so any test can call
        // user first.
        TestBackend.start();
        // The email gets a nanoTime suffix, so every call makes a distinct account even when names
        // repeat; for example, "Test User" becomes "test.user" plus the digits, at example.com.
        JSONObject me = TestBackend.login(name.replace(' ', '.').toLowerCase() + System.nanoTime() + "@example.com", name)
                .getJSONObject("me");
        JSONObject saved = as(me, "profile/save", new JSONObject().put("name", name).put("gender", gender)
                .put("birthday", birthday).put("description", name + " likes meeting people").put("img_data", false));
        // The login token is copied onto the saved profile, so the returned object works with as
        // and checkIn.
        return saved.getJSONObject("me").put("token", me.getString("token"));
    }

    /** A new user signed in on the device, standing at the test fix, with the app's shared state cleared. */
    public static JSONObject signIn(String name) throws Exception {
        JSONObject me = user(name, 2, "March 04, 1990");
        AppController_Thoddy.getSpIsLoginThoddy().edit().putBoolean("is_Login", true).commit();
        AppController_Thoddy.getSpUserInfoThoddy().edit().putString("UserId", me.getString("id"))
                .putString("Usertoken", me.getString("token")).putString("UserName", name).commit();
        AppController_Thoddy.USERID = me.getString("id");
        AppController_Thoddy.logged_in = true;
        // Built the same way as the header in TestBackend.call: id:token in base64, with NO_WRAP
        // so that no newline ends up in the header.
        AppUtils.base64EncodedCredentials = "Basic " + Base64.encodeToString(
                (me.getString("id") + ":" + me.getString("token")).getBytes(), Base64.NO_WRAP);
        AppController_Thoddy.latitude = LAT;
        AppController_Thoddy.longitude = LNG;
        // Static state can outlive a test in the same JVM, so the chosen place, the thought and
        // the shared lists are cleared for each new sign-in.
        AppController_Thoddy.place = null;
        AppController_Thoddy.thought = null;
        AppController_Thoddy.checkInList.clear();
        AppController_Thoddy.thoughtsList.clear();
        AppController_Thoddy.funStuffList.clear();
        CheckInActivity.lastRun = 0;
        // as the check-in screen does before anything else runs
        ChatService.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        // The poll service's static flags start false, as for a user who is neither checked in nor
        // matched.
        Execute_Poll_ForMatchUser_Service.isCheckedIn = false;
        Execute_Poll_ForMatchUser_Service.isMatched = false;
        return me;
    }

    /** Posts body to path as that user; the JSON answer. */
    public static JSONObject as(JSONObject me, String path, JSONObject body) throws Exception {
        // The user object must hold both id and token, as the object returned by user does.
        return new JSONObject(TestBackend.call("POST", path, body, me.getString("id"), me.getString("token")));
    }

    /** Checks that user in at a place (at the test fix) with a thought. */
    public static void checkIn(JSONObject me, String placeId, int thoughtId) throws Exception {
        checkIn(me, placeId, LAT, LNG, thoughtId);
    }

    public static void checkIn(JSONObject me, String placeId, double lat, double lng, int thoughtId) throws Exception {
        // The same object is reused for the thought call with an id added, so both requests send
        // the same place and position; the check-in goes first.
        JSONObject at = new JSONObject().put("place_id", placeId).put("latitude", lat).put("longitude", lng);
        as(me, "checkin", at);
        as(me, "thought/set", at.put("id", thoughtId));
    }

    /** A spot far from the seeded places and, very likely, from any other test's: a home to match at
     * undisturbed by other users that the shared backend holds. */
    public static double[] somewhere() {
        java.util.Random random = new java.util.Random();
        // Latitude falls in [10, 50) and longitude in [-100, -40).
        return new double[]{10 + random.nextDouble() * 40, -100 + random.nextDouble() * 60};
    }

    /**
     * While on, every connection this process opens is refused (through a proxy that nothing
     * serves), as when the network drops while the device still reports one.
     */
    public static void dropConnections(boolean on) {
        // Nothing listens on port 1 of localhost, so both HTTP and SOCKS connections fail at
        // connect. The empty non-proxy lists leave no host exempt. Turning this off clears the
        // properties; it does not restore any earlier values.
        String[][] properties = {{"http.proxyHost", "localhost"}, {"http.proxyPort", "1"}, {"http.nonProxyHosts", ""},
                {"socksProxyHost", "localhost"}, {"socksProxyPort", "1"}, {"socksNonProxyHosts", ""}};
        for (String[] property : properties) {
            if (on) System.setProperty(property[0], property[1]);
            else System.clearProperty(property[0]);
        }
    }

    /** Runs the main looper (its clock too) until the condition holds, for up to about 10 seconds. */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Each round advances the looper's clock by 500 ms and runs what is due, then gives
            // background threads 50 ms of real time. The condition is checked only after the idle,
            // so even a condition that already holds costs one round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (condition.call()) return;
            Thread.sleep(50);
        }
        // fail throws an AssertionError that names what was being awaited.
        fail("timed out waiting until " + what);
    }

    /** The texts of that view in each row the list shows, once it has laid them out. */
    public static List<String> rows(RecyclerView list, int textId) {
        // A fixed layout of 480 by 4000 px makes the RecyclerView bind its rows without a window.
        // Only rows that fit in that height become children, and a row without a view of textId
        // throws a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    /** The first view of that type under root (a dialog's text field, say). */
    public static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first, checking the root itself first and then the children in order; it
        // returns null when nothing matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The message of the dialog shown last, "" when none shows. */
    public static String dialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        // AlertDialog shows its message in android.R.id.message. Other dialogs may not have that
        // view, hence the empty-string fallback.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Taps the row at that position, as a finger does. */
    public static void tap(RecyclerView list, int position) {
        // position indexes the laid-out children, not the adapter, so the row must already be laid
        // out, for example by calling rows first.
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // A DOWN and an UP at the row's centre, 50 ms apart, go through the list's own touch
        // dispatch, so the row's click handling runs as it does for a real tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A device content provider that holds nothing; a test overrides what its screen asks of it. */
    public abstract static class DeviceProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
