/*
 * Robolectric tests of the chat screens against the test backend and its chat endpoints. setUp
 * makes two fresh accounts and signs the app in as one of them. It also replaces the chat
 * singletons so each test gets a chat session for its own user. tearDown waits until chat work
 * still under way has delivered its answers on the main looper. connect builds the usual starting
 * state: an accepted match, the app's poll storing it, the app's chat logged in, and a chat token
 * for the other user so tests can send as them over HTTP.
 */
package com.norvarix.thoddy.activity;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.Backdrop;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.TestBackend;
import com.norvarix.thoddy.quickblox.ChatService;
import com.norvarix.thoddy.service.Execute_Poll_ForMatchUser_Service;
import com.norvarix.thoddy.utils.AppUtils;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.ChatServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat jobs, with the app signed in as Ann and Bob driven over HTTP (the backend and its chat server).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private Application app;
    /**
     * ann is the account the app signs in as; bob is driven only over HTTP. Both hold the id and
     * token from the login answer.
     */
    private JSONObject ann, bob;
    /**
     * bob's chat user id and session token, set by connect and used by bobChat.
     */
    private int bobQid;
    private String bobChatToken;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        // One nanoTime suffix for both emails keeps this test's accounts apart from those left on
        // the shared backend by earlier tests.
        long n = System.nanoTime();
        ann = TestBackend.login("ann" + n + "@example.com", "Ann Lee").getJSONObject("me");
        bob = TestBackend.login("bob" + n + "@example.com", "Bob Stone").getJSONObject("me");
        String id = ann.getString("id"), token = ann.getString("token");
        AppController_Thoddy.getSpIsLoginThoddy().edit().putBoolean("is_Login", true).commit();
        AppController_Thoddy.getSpUserInfoThoddy().edit().putString("UserId", id).putString("Usertoken", token)
                .putString("UserName", "Ann Lee").commit();
        AppController_Thoddy.USERID = id;
        AppController_Thoddy.logged_in = true;
        AppUtils.base64EncodedCredentials = "Basic " + android.util.Base64.encodeToString(
                (id + ":" + token).getBytes(), android.util.Base64.NO_WRAP);
        // Signed in, the app starts its chat service with the application context (SplashActivity):
        // a new one for this test's application and user.
        QBChatService.getInstance().destroy();
        // ChatService keeps its singleton in a private static field named instance. Nulling that
        // field by reflection makes the next getInstance build a fresh one.
        Field instance = ChatService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ChatService.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        QBChatService.getInstance().destroy();
        // Chat requests still on their way answer on the main looper, and those answers may ask again: all of them
        // land in this test, not in the next one.
        for (int i = 0; i < 20; i++) {
            // Each round queues a marker task through ChatServer.async and waits up to 30 s for it
            // to run. It then idles the main looper to deliver answers, which may queue more work.
            // This repeats for at most 20 rounds, and stops early once the looper has nothing
            // left.
            CountDownLatch drained = new CountDownLatch(1);
            ChatServer.async(() -> {
                drained.countDown();
                return null;
            }, null);
            drained.await(30, TimeUnit.SECONDS);
            if (shadowOf(Looper.getMainLooper()).isIdle()) break;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Both check in at the same spot with the same thought, Ann is offered Bob, and both say yes (each naming the other). */
    private void acceptMatch() throws Exception {
        // A random far-off spot keeps other users on the shared backend out of this pair's match.
        double[] home = Backdrop.somewhere();
        Backdrop.checkIn(ann, "home", home[0], home[1], 1);
        Backdrop.checkIn(bob, "home", home[0], home[1], 1);
        Backdrop.as(ann, "poll", new JSONObject().put("checked", true).put("match", true).put("lastcon", "0")
                .put("location", new JSONObject().put("latitude", home[0]).put("longitude", home[1])));
        Backdrop.as(ann, "respondMatch", new JSONObject().put("match", bob.getInt("id")).put("response", true));
        Backdrop.as(bob, "respondMatch", new JSONObject().put("match", ann.getInt("id")).put("response", true));
    }

    /** The app's own poll stores the connection. */
    private void runPoll() throws Exception {
        // Creating the service starts the app's own poll. The wait then watches the local database
        // until a row for bob's id appears.
        Robolectric.buildService(Execute_Poll_ForMatchUser_Service.class).create();
        waitFor(() -> AppController_Thoddy.getDBHelper().isMatchUserIdExists(bob.getString("id")));
    }

    /** A connected pair, and Ann's chat signed in. */
    private String connect() throws Exception {
        acceptMatch();
        runPoll();
        waitFor(() -> QBChatService.getInstance().isLoggedIn());
        // The stored connection row, read under the signed-in user's id, holds the dialog id in
        // column quickblox and bob's chat user id in column quid.
        android.database.Cursor c = AppController_Thoddy.getDBHelper().getMatchUserInfoRequest(ann.getString("id"));
        String dialog = c.getString(c.getColumnIndex("quickblox"));
        bobQid = c.getInt(c.getColumnIndex("quid"));
        c.close();
        // Opens a chat session for bob with the login and password the backend derives from his
        // user id. The assert checks that this session belongs to the same chat user the app
        // stored.
        JSONObject session = new JSONObject(TestBackend.call("POST", "chat/session", new JSONObject()
                .put("login", "thoddy" + bob.getString("id")).put("password", "YOUR_PASSWORD_PREFIX" + bob.getString("id")), null, null))
                .getJSONObject("session");
        assertEquals(bobQid, session.getInt("user_id"));
        bobChatToken = session.getString("token");
        return dialog;
    }

    private JSONObject bobChat(String method, String path, JSONObject body) throws Exception {
        // Chat calls go under the chat/ prefix and authenticate with bob's chat user id and
        // session token, not with his app credentials.
        return new JSONObject(TestBackend.call(method, "chat/" + path, body, "" + bobQid, bobChatToken));
    }

    private JSONObject bobSends(String dialog, String text) throws Exception {
        // sender_nick carries the display name the app shows as the sender.
        return bobChat("POST", "messages", new JSONObject().put("dialog_id", dialog).put("body", text)
                .put("properties", new JSONObject().put("sender_nick", "Bob Stone")));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Every wait shares the time limit of Backdrop.until and reports a timeout as waiting for
        // the chat.
        Backdrop.until("the chat", condition);
    }

    private static View laidOut(View v) {
        // A fixed layout of 480 by 1600 px makes views lay out their children without a window, so
        // list rows exist to read.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1600);
        return v;
    }

    private MessagesActivity openList() {
        return Robolectric.buildActivity(MessagesActivity.class).setup().get();
    }

    private static View row(MessagesActivity list, int i) {
        // The RecyclerView is laid out again on every call, so its rows are bound before a child
        // is taken.
        return ((ViewGroup) laidOut(list.findViewById(R.id.recyclerMessages))).getChildAt(i);
    }

    /** Taps the conversation in the list and opens the chat screen it starts. */
    private ActivityController<ChatActivity> openChat(MessagesActivity list) {
        // The card's click handler starts ChatActivity. The started intent is read back and used
        // to build that activity, as the system would.
        row(list, 0).findViewById(R.id.cardMessage).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ChatActivity.class, next).setup();
    }

    private static View lastRow(ChatActivity chat) {
        ListView messages = chat.findViewById(R.id.messagesContainer);
        // Asks the adapter for a fresh view of the last item instead of reading a laid-out child,
        // so the ListView needs no layout.
        return messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages);
    }

    @Test
    public void conversationAppearsOnceBothAcceptedAMatch() throws Exception {
        MessagesActivity list = openList();
        // The list starts empty, since no match exists yet for the fresh account.
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recyclerMessages)).getAdapter().getItemCount());

        acceptMatch();
        runPoll();

        RecyclerView conversations = list.findViewById(R.id.recyclerMessages);
        // The open list picks up the new conversation on its own, without being reopened.
        waitFor(() -> conversations.getAdapter().getItemCount() == 1);
        assertEquals("Bob Stone", ((TextView) row(list, 0).findViewById(R.id.txt_messageContactName)).getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.txtNoConversations).getVisibility());

        EditText search = list.findViewById(R.id.edtSearch);
        // Search ignores case on the contact's name: "stone" keeps the row, while "ann", the
        // signed-in user's own name, leaves none.
        search.setText("stone");
        assertEquals(1, conversations.getAdapter().getItemCount());
        search.setText("ann");
        assertEquals(0, conversations.getAdapter().getItemCount());
    }

    @Test
    public void aChatPushOpensItsConversation() throws Exception {
        String dialog = connect();

        // When opened with a DIALOG_ID extra, the list forwards straight to ChatActivity with the
        // dialog id and the opponent's id.
        Robolectric.buildActivity(MessagesActivity.class, new Intent(app, MessagesActivity.class).putExtra("DIALOG_ID", dialog)).setup();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(dialog, next.getStringExtra("dialog_id"));
        assertEquals(bob.getString("id"), next.getStringExtra("opponent_id"));
    }

    @Test
    public void messagesSentWhileSignedOutOfChatArriveWithTheHistory() throws Exception {
        String dialog = connect();
        ActivityController<ChatActivity> chat = openChat(openList());
        ((EditText) chat.get().findViewById(R.id.messageEdit)).setText("On my way");
        chat.get().findViewById(R.id.chatSendButton).performClick();
        // The chat screen is closed and chat is logged out; the wait sees the logout take effect
        // once getInstance returns a different object.
        chat.pause().stop().destroy();
        QBChatService connection = QBChatService.getInstance();
        ChatService.getInstance(app).logout();
        waitFor(() -> QBChatService.getInstance() != connection);
        // This message is sent while the app is signed out of chat, so it can only arrive through
        // the history fetched at the next login.
        bobSends(dialog, "Missed me?");

        // Calling getInstance after the logout signs chat in again, which brings in the missed
        // message.
        ChatService.getInstance(app);

        waitFor(() -> AppController_Thoddy.getDBHelper().getUnread(dialog) == 1);
        // The history brought Ann's own message back too: it is stored only once.
        java.util.Set<String> texts = new java.util.HashSet<>();
        for (com.norvarix.thoddy.quickblox.model.Message m : AppController_Thoddy.getDBHelper().getMessages(dialog)) {
            texts.add(m.getMessage());
        }
        // Checking the count as well as the set catches a duplicate that the set alone would hide.
        assertEquals(2, AppController_Thoddy.getDBHelper().getMessages(dialog).size());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("On my way", "Missed me?")), texts);
    }

    @Test
    public void messageSentFromTheChatScreenReachesTheOtherUser() throws Exception {
        String dialog = connect();
        ChatActivity chat = openChat(openList()).get();
        EditText box = chat.findViewById(R.id.messageEdit);

        // A whitespace-only message is not sent, which is why bob's dialog later holds exactly one
        // item.
        box.setText("   ");
        chat.findViewById(R.id.chatSendButton).performClick();
        box.setText("See you at noon");
        chat.findViewById(R.id.chatSendButton).performClick();

        // After a send, the box clears and the message shows in the list right away, before any
        // wait.
        assertEquals("", box.getText().toString());
        assertEquals("See you at noon", ((TextView) lastRow(chat).findViewById(R.id.txtMessage)).getText().toString());
        String[] got = new String[1];
        // got keeps the last answer outside the lambda, because a lambda can write only into an
        // array element, not into a local variable.
        waitFor(() -> {
            JSONArray items = bobChat("GET", "messages?dialog_id=" + dialog, null).getJSONArray("items");
            got[0] = items.toString();
            return items.length() > 0;
        });
        JSONArray items = new JSONArray(got[0]);
        assertEquals(1, items.length());
        assertEquals("See you at noon", items.getJSONObject(0).getString("body"));
        // The app sends its user's name as sender_nick.
        assertEquals("Ann Lee", items.getJSONObject(0).getJSONObject("properties").getString("sender_nick"));
    }

    @Test
    public void messageFromTheOtherUserAppearsInTheOpenChatAndIsMarkedRead() throws Exception {
        String dialog = connect();
        ChatActivity chat = openChat(openList()).get();
        ListView messages = chat.findViewById(R.id.messagesContainer);

        // _id is the server's message id, compared at the end with the id stored locally.
        String id = bobSends(dialog, "Running late").getString("_id");

        waitFor(() -> messages.getAdapter().getCount() == 1);
        View row = lastRow(chat);
        assertEquals("Running late", ((TextView) row.findViewById(R.id.txtMessage)).getText().toString());
        assertEquals("Bob Stone", ((TextView) row.findViewById(R.id.txtSender)).getText().toString());
        // Showing the message in the open chat marks it read on the server, so the app's chat user
        // id appears in its read_ids.
        waitFor(() -> bobChat("GET", "messages?dialog_id=" + dialog, null).getJSONArray("items")
                .getJSONObject(0).getJSONArray("read_ids").toString().contains("" + ChatService.getInstance(app).getMyid()));
        // Nothing is left unread locally either, and the stored message keeps the server's id.
        assertEquals(0, AppController_Thoddy.getDBHelper().getUnread(dialog));
        assertEquals(id, AppController_Thoddy.getDBHelper().getMessages(dialog).get(0).getMessageId());
    }

    /** The conversations screen was never opened: the notification still names the sender. */
    @Test
    public void messageWithTheChatClosedMarksTheConversationUnreadAndNotifies() throws Exception {
        String dialog = connect();

        bobSends(dialog, "Are you still there?");

        waitFor(() -> AppController_Thoddy.getDBHelper().getUnread(dialog) == 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification can come after the unread mark, so it gets a wait of its own.
        waitFor(() -> shadowOf(nm).getNotification(0) != null);
        // Only the first word of sender_nick appears before the message text.
        assertEquals("Bob: Are you still there?", shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ActivityController<MessagesActivity> controller = Robolectric.buildActivity(MessagesActivity.class).setup();
        MessagesActivity list = controller.get();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imgView_new_message).getVisibility());
        TextView name = row(list, 0).findViewById(R.id.txt_messageContactName);
        // Masking with BOLD checks the bold bit whatever other style bits are set.
        assertEquals(Typeface.BOLD, name.getTypeface().getStyle() & Typeface.BOLD);
        assertEquals("Are you still there?", ((TextView) row(list, 0).findViewById(R.id.txt_lastMessage)).getText().toString());

        // Opening the conversation reads it: back in the list the mark is gone.
        ActivityController<ChatActivity> chat = openChat(list);
        // The list is paused while the chat is open and resumed afterwards, as when coming back to
        // it; the idle lets the resumed list refresh its rows.
        controller.pause();
        chat.pause().stop().destroy();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.imgView_new_message).getVisibility());
    }

    @Test
    public void imageFromTheOtherUserShowsInTheChat() throws Exception {
        String dialog = connect();
        ChatActivity chat = openChat(openList()).get();
        byte[] png = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0);
        // Base64 flag 2 is NO_WRAP, so the uploaded content has no line breaks; the message that
        // follows carries only the attachment and no body.
        int file = bobChat("POST", "files", new JSONObject().put("content", android.util.Base64.encodeToString(png, 2))
                .put("content_type", "image/png")).getInt("id");

        bobChat("POST", "messages", new JSONObject().put("dialog_id", dialog)
                .put("attachments", new JSONArray().put(new JSONObject().put("type", "image").put("id", file))));

        ListView messages = chat.findViewById(R.id.messagesContainer);
        waitFor(() -> messages.getAdapter().getCount() == 1);
        // An incoming picture goes in the left-hand image view of its row.
        ImageView image = lastRow(chat).findViewById(R.id.sticker_image_left);
        assertEquals(View.VISIBLE, image.getVisibility());
        waitFor(() -> image.getDrawable() != null);
        // The download is cached in the app's external Downloads directory as the file id plus
        // ".jpg", and its bytes must equal the uploaded ones exactly.
        File cached = new File(chat.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), file + ".jpg");
        assertArrayEquals(png, Files.readAllBytes(cached.toPath()));

        // A tap hands the picture to a viewer through the app's file provider, with leave to read it.
        image.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI points at that same cached file through the file provider's downloads path.
        assertEquals("content://com.norvarix.thoddy.fileprovider/downloads/" + file + ".jpg", view.getDataString());
        // Masking the flags checks for the read grant whatever other flags the intent has.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** A message the server marks as one not to be read-marked (a notice) counts as read when it is recent. */
    @Test
    public void aRecentUnmarkableMessageIsStoredRead() throws Exception {
        String dialog = connect();
        // markable set to false makes this a message not to be read-marked; the wait is only for
        // it to be stored.
        bobChat("POST", "messages", new JSONObject().put("dialog_id", dialog).put("body", "Bob is nearby")
                .put("markable", false).put("properties", new JSONObject().put("sender_nick", "Bob Stone")));

        waitFor(() -> AppController_Thoddy.getDBHelper().getMessages(dialog).size() == 1);
        assertEquals(0, AppController_Thoddy.getDBHelper().getUnread(dialog));
    }

    @Test
    public void tappingTheOtherUsersPictureOpensTheirProfile() throws Exception {
        String dialog = connect();
        ChatActivity chat = openChat(openList()).get();
        bobSends(dialog, "Hi Ann");
        ListView messages = chat.findViewById(R.id.messagesContainer);
        waitFor(() -> messages.getAdapter().getCount() == 1);

        // The left-hand avatar belongs to incoming messages, so tapping it should start a profile
        // for their sender.
        lastRow(chat).findViewById(R.id.imgView_mprofile_img_left).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileViewActivity.class.getName(), next.getComponent().getClassName());
        ProfileViewActivity profile = Robolectric.buildActivity(ProfileViewActivity.class, next).setup().get();
        TextView name = profile.findViewById(R.id.txt_name_age);
        // The profile name fills in after setup, so the test waits for it instead of reading it
        // straight away.
        waitFor(() -> name.getText().toString().contains("Bob Stone"));
    }
}
