/*
 * Robolectric tests for push handling. push sends the device's receive intent to the app and idles
 * the main looper so the receiver runs. It then checks that GcmIntentService was started, builds
 * that service and calls onHandleIntent directly. The tests then inspect the notifications posted,
 * the broadcasts sent and the match rows in the local database. setUp stores user id 5, the owner
 * whose chat rows the tests read back.
 */
package com.norvarix.thoddy;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.norvarix.thoddy.activity.CheckInActivity;
import com.norvarix.thoddy.activity.SplashActivity;
import com.norvarix.thoddy.models.Broadcasts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppController_Thoddy.getSpUserInfoThoddy().edit().putString("UserId", "5").commit();
    }

    /** Delivers a push as the device does: to GcmBroadcastReceiver, which hands it to GcmIntentService. */
    private void push(String... extras) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Extras come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2)
            push.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(push);
        // The broadcast is delivered on the main looper, so the receiver has run only after this
        // idle.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Calling onHandleIntent directly runs the handling on the test thread, so it has finished
        // by the time push returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Lists every broadcast the application has sent, in order, including the push intent
        // itself.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            actions.add(sent.getAction());
        return actions;
    }

    @Test
    public void aNoticeOpensTheFunStuffTab() {
        AppController_Thoddy.logged_in = true;
        push("message", "Open mic tonight");

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Open mic tonight", shadowOf(shown).getContentText().toString());
        // getSavedIntent gives the intent that the notification's PendingIntent wraps, which is
        // what a tap would start.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(CheckInActivity.class.getName(), opens.getComponent().getClassName());
        // The extra's key and its value are both the tab name.
        assertEquals("Fun Stuff", opens.getStringExtra("Fun Stuff"));
    }

    @Test
    public void aChatMessageMarksItsDialogUnreadAndNotifiesWhenMessagesAreOn() {
        // A match row for dialog9, owned by user 5, gives the push a conversation to mark.
        AppController_Thoddy.getDBHelper().saveMatchUserInfoRequest("9", "9", "Ann Lee", "2", "1990-01-01", "", "#coffee",
                "dialog9", "", "30", "5", 0, 0, 77, "", false, 0);
        // With the messages setting stored as the string "false", this first push must mark the
        // row and broadcast, but post no notification.
        AppController_Thoddy.getSpMatchPrefGMOOH().edit().putString("messages", "false").commit();
        push("user_id", "9", "dialog_id", "dialog9", "message", "Ann Lee:hello there");

        Cursor chats = AppController_Thoddy.getDBHelper().getMatchUserInfoRequest("5");
        // A read value of 1 on the row is what marks the conversation as holding an unread
        // message.
        assertEquals(1, chats.getInt(chats.getColumnIndex("read")));
        chats.close();
        assertTrue(broadcasts().contains("newMessageReceived"));
        assertTrue(broadcasts().contains(Broadcasts.FRIEND_LIST_CHANGE));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Never set, the messages setting is on (as SettingNotifications shows it).
        AppController_Thoddy.getSpMatchPrefGMOOH().edit().remove("messages").commit();
        push("user_id", "9", "dialog_id", "dialog9", "message", "Ann Lee:are you there?");
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // A push text of the form "name:message" appears in the notification as "name: message".
        assertEquals("Ann Lee: are you there?", shadowOf(shown).getContentText().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        // A chat notification opens SplashActivity with the dialog id, whereas the notice above
        // opens CheckInActivity directly.
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("dialog9", opens.getStringExtra("DIALOG_ID"));
    }

    /** The app's task is still starting (it has no top activity yet) when a push comes: the handling fails, the wake lock still goes. */
    @Test
    public void aPushThatFailsStillReleasesTheWakeLock() {
        // setTasks makes getRunningTasks report this single RunningTaskInfo, which is empty.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(new ActivityManager.RunningTaskInfo()));
        push("message", "Open mic tonight");
        // The latest wake lock is not held, so it was released even though the handling failed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
