package com.norvarix.thoddy.utils;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.TestBackend;
import com.norvarix.thoddy.activity.LoginActivity;
import com.norvarix.thoddy.service.Execute_Poll_ForMatchUser_Service;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private Application app;
    private String api;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        api = app.getString(R.string.Api_Url);
    }

    private static String credentials(String id, String token) {
        return "Basic " + android.util.Base64.encodeToString((id + ":" + token).getBytes(), android.util.Base64.NO_WRAP);
    }

    @Test
    public void postAnswersTheBodyOnlyFor2xx() throws Exception {
        JSONObject me = TestBackend.login("poster@example.com", "Poster").getJSONObject("me");
        AppUtils.base64EncodedCredentials = credentials(me.getString("id"), me.getString("token"));
        String body = AppUtils.callWebServicePostWithToken("{}", api + "funstuff", "test");
        assertEquals("1000", new JSONObject(body).getString("status"));

        // The server refuses a wrong token (401): the callers take "" as a lost session.
        AppUtils.base64EncodedCredentials = credentials(me.getString("id"), "not-the-token");
        assertEquals("", AppUtils.callWebServicePostWithToken("{}", api + "funstuff", "test"));

        // Nothing listens there: a network error, which callers tell from a lost session.
        AppUtils.base64EncodedCredentials = credentials(me.getString("id"), me.getString("token"));
        try {
            AppUtils.callWebServicePostWithToken("{}", "http://localhost:1/funstuff", "test");
            fail("no error for a server that cannot be reached");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void aPollRefusedForALostSessionLogsOut() throws Exception {
        JSONObject me = TestBackend.login("stale@example.com", "Stale").getJSONObject("me");
        String id = me.getString("id");
        AppController_Thoddy.getSpIsLoginThoddy().edit().putBoolean("is_Login", true).commit();
        AppController_Thoddy.getSpUserInfoThoddy().edit().putString("UserId", id)
                .putString("Usertoken", "expired").putString("UserName", "Stale").commit();
        AppController_Thoddy.USERID = id;
        AppController_Thoddy.logged_in = true;
        AppUtils.base64EncodedCredentials = credentials(id, "expired");
        AppController_Thoddy.getDBHelper().saveMatchUserInfoRequest("7", "42", "Friend", "1", "1990-01-01", "",
                "Coffee", "dialog-7", "", "30", id, 0, 0, 77, "Cafe", false, 0);
        AppController_Thoddy.getDBHelper().saveMessage("dialog-7", "hi", "m-1", 77, 1000, null, null, false, true, "");

        Robolectric.buildService(Execute_Poll_ForMatchUser_Service.class).create();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            next = shadowOf(app).getNextStartedActivity();
        }

        assertNotNull("logout opens the sign-in screen", next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse(AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_Login", false));
        assertEquals("", AppController_Thoddy.getSpUserInfoThoddy().getString("UserId", ""));
        assertEquals("", AppController_Thoddy.getSpUserInfoThoddy().getString("Usertoken", ""));
        assertFalse(AppController_Thoddy.getDBHelper().isMatchUserIdExists("42"));
        assertEquals(0, AppController_Thoddy.getDBHelper().unreadAvailable());
        assertFalse(AppController_Thoddy.logged_in);
        assertEquals("", AppUtils.base64EncodedCredentials);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull("polling stops", stopped);
        assertEquals(Execute_Poll_ForMatchUser_Service.class.getName(), stopped.getComponent().getClassName());
        assertTrue(AppController_Thoddy.messageList.isEmpty());
    }
}
