/*
 * Keeps one QuickBlox chat session for the whole app. getInstance builds the singleton, whose
 * constructor configures the chat service and starts an asynchronous login that retries every
 * second until it succeeds. Once logged in, completeLogin starts presence and getDialogs fetches
 * private and group dialogs on a worker thread, registers this object as the message listener on
 * each chat, swaps the results into the shared maps and then loads recent history. Every live or
 * historic message passes through processMessage, which stores it through the database helper and
 * then either hands it to the registered ChatActivity or raises broadcasts and a system
 * notification.
 */
package com.norvarix.thoddy.quickblox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.activity.ChatActivity;
import com.norvarix.thoddy.activity.CheckInActivity;
import com.norvarix.thoddy.models.Broadcasts;
import com.norvarix.thoddy.quickblox.model.Message;
import com.norvarix.thoddy.utils.AppUtils;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.model.QBUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.DiscussionHistory;

public class ChatService implements
        QBMessageListener {
    private static final String TAG = ChatService.class.getSimpleName();
    /**
     * Created lazily by getInstance; the calls that pass null expect it to exist already, because
     * with a null context init does no setup at all.
     */
    private static ChatService instance = null;
    /**
     * Activity currently showing a dialog, set by registerView and cleared by unregisterView;
     * processMessage sends messages of that dialog straight to it instead of notifying.
     */
    private ChatActivity messageView;
    /**
     * QuickBlox user id, filled in only when login's session callback succeeds and 0 until then;
     * used to pick the other occupant of a private dialog and to count the user's own messages as
     * read.
     */
    private int myid;
        private Context context = null;
    /**
     * Dialog id to private chat, filled lazily by getDialog and forceGetDialog and replaced
     * wholesale by getDialogs.
     */
    public final HashMap<String, QBPrivateChat> dialogs = new HashMap<String, QBPrivateChat>();
    /**
     * Dialog id to group chat; only chats whose join succeeded are stored here.
     */
    public final HashMap<String, QBGroupChat> groupDialogs = new HashMap<>();
    /**
     * Dialog metadata from the latest successful getDialogs fetch, keyed by dialog id.
     */
    public final HashMap<String, QBDialog> qbDialogs = new HashMap<String, QBDialog>();
    private Map<Integer, QBUser> dialogsUsers = new HashMap<Integer, QBUser>();
    /**
     * Only logs connection lifecycle events; automatic reconnection itself is switched on in init,
     * which also registers this listener.
     */
    private final ConnectionListener chatConnectionListener = new ConnectionListener() {

        @Override
        public void connected(XMPPConnection connection) {
                        Log.i(TAG, "connected");
        }

        @Override
        public void authenticated(XMPPConnection xmppConnection, boolean b) {

        }

        @Override
        public void connectionClosed() {
                        Log.i(TAG, "connectionClosed");

        }

        @Override
        public void connectionClosedOnError(Exception e) {
                        Log.i(TAG, "connectionClosedOnError: " + e.getLocalizedMessage());
        }

        @Override
        public void reconnectingIn(int seconds) {
            // Logs only when the countdown is a multiple of five, e.g. 10 and 5 but not 9 to 6, to
            // keep the log short.
            if(seconds % 5 == 0)
            {
                                Log.i(TAG, "reconnectingIn: " + seconds);
            }
        }

        @Override
        public void reconnectionSuccessful() {
                        Log.i(TAG, "reconnectionSuccessful");
        }

        @Override
        public void reconnectionFailed(Exception error) {
                        Log.i(TAG, "reconnectionFailed: " + error.getLocalizedMessage());
        }
    };


    public int getMyid() {
        return myid;
    }
        public QBPrivateChatManager getChatManager() {
                return QBChatService.getInstance().getPrivateChatManager();
        }

        public QBGroupChatManager getGroupChatManager() {
        return QBChatService.getInstance().getGroupChatManager();
    }

    /**
     * Each call made while chat is logged out starts another login attempt, even when the instance
     * already exists.
     */
    public static synchronized ChatService getInstance(Context ctx) {
        if (instance == null) {
            instance = new ChatService(ctx);
        }
        if(!QBChatService.getInstance().isLoggedIn())
            instance.login();
        return instance;
    }

    /**
     * Private dialogs reuse the cached chat, otherwise take the manager's chat for userid and
     * create, listen to and cache one only if the manager has none, so a chat the manager already
     * holds is returned without being cached here. Group dialogs build the room JID, join and
     * cache only when the join succeeds; a chat whose join threw is still returned, and an
     * exception while creating it leaves null.
     */
    public QBChat getDialog(String dialogid, int userid, boolean isGroup) {

        QBChat chat = null;

        if(!isGroup) {
            if (dialogs.containsKey(dialogid)) {
                chat = dialogs.get(dialogid);
            } else {
                QBPrivateChatManager chatMan = getChatManager();
                if (chatMan != null) {
                    QBPrivateChat pv = chatMan.getChat(userid);
                    if (pv == null) {
                        pv = chatMan.createChat(userid, this);
                        pv.addMessageListener(this);
                        dialogs.put(dialogid, pv);
                    }
                    chat = pv;
                }
            }
        }else{
            if (groupDialogs.containsKey(dialogid)) {
                chat = groupDialogs.get(dialogid);
            }else{
                try{

                    // Room JID is "<appId>_<dialogId>@muc.chat.quickblox.com"
                    QBGroupChat groupChat = getGroupChatManager().createGroupChat("YOUR_APP_ID_" + dialogid + "@muc.chat.quickblox.com");
                    if (groupChat != null) {

                        DiscussionHistory discussionHistory = new DiscussionHistory();
                        // Zero stanzas asks the room to replay no past messages on join, so older
                        // messages only arrive through historyLoader.
                        discussionHistory.setMaxStanzas(0);
                        try {
                            groupChat.join(discussionHistory);
                            groupDialogs.put(dialogid, groupChat);
                            // getInstance(null) returns this same singleton here because it
                            // already exists.
                            groupChat.addMessageListener(ChatService.getInstance(null));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    chat = groupChat;

                }catch (Exception e){
                }
            }

        }
        return chat;
    }


    /**
     * Drops the cached entry first, so when the manager already holds a chat for userid that chat
     * is returned but the dialog id stays uncached; only a newly created chat gets the listener
     * and a cache entry.
     */
    public QBPrivateChat forceGetDialog(String dialogid, int userid) {
        if (dialogs.containsKey(dialogid)) {
            dialogs.remove(dialogid);
        }

        QBPrivateChat pv = getChatManager().getChat(userid);
        if (pv == null) {
            pv = getChatManager().createChat(userid, this);
            pv.addMessageListener(this);
            dialogs.put(dialogid, pv);

        }
        return pv;
    }

    /**
     * The argument is ignored; whatever view is registered is cleared.
     */
    public void unregisterView(ChatActivity chatActivity)
    {
        messageView = null;
    }

    /**
     * Storing the activity first means messages for its dialog go to it from this moment on.
     */
    public QBChat registerView(ChatActivity chatActivity, String dialogid, int userid, boolean isGroup)
    {
        messageView = chatActivity;
        getChatManager();
        getGroupChatManager();
        return getDialog(dialogid, userid, isGroup);
    }

    /**
     * Only getInstance calls this, so there is a single instance per process.
     */
    private ChatService(Context ctx) {
        context = ctx;
        init();
    }

        /**
         * Setup runs only with a context and while logged out; the listener is added before login
         * so connection events during that login are already logged.
         */
        public void init() {
                if (context != null) {
                        if (QBChatService.getInstance() == null || !QBChatService.getInstance().isLoggedIn()) {
                                QBChatService.setDebugEnabled(false);
                                QBChatService.getInstance().setReconnectionAllowed(true);
                                QBChatService.getInstance().setUseStreamManagement(true);
                                QBChatService.getInstance().addConnectionListener(chatConnectionListener);
                                login();
                        }
                }
        }

        /**
         * Synchronous variant of login using the same credentials; it blocks the calling thread,
         * returns false on any exception, and unlike login it neither sets myid, subscribes to
         * pushes nor calls completeLogin.
         */
        public boolean initBlocking(){
        QBUser user = new QBUser("thoddy" + AppController_Thoddy.USERID, "YOUR_PASSWORD_PREFIX" + AppController_Thoddy.USERID);

        try {
            QBSession session =
                    QBAuth.createSession(user);
            user.setId(session.getUserId());
            QBChatService.getInstance().login(user);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

        /**
         * Two chained asynchronous steps: create a session, then log into chat, then
         * completeLogin. A failure at either step, or an exception thrown synchronously, schedules
         * another attempt one second later, so it repeats until it succeeds. When already logged
         * in it goes straight to completeLogin.
         */
        private void login() {
                try {
                        if (QBChatService.getInstance().isLoggedIn()) {
                                completeLogin();
                        } else {

                                final QBUser user = new QBUser("thoddy" + AppController_Thoddy.USERID, "YOUR_PASSWORD_PREFIX" + AppController_Thoddy.USERID);
                                QBAuth.createSession(user, new QBEntityCallback<QBSession>() {
                                        @Override
                                        public void onSuccess(QBSession session, Bundle args) {
                                                user.setId(session.getUserId());

                                                myid = user.getId();


                                                // The stored GCM registration id defaults to an
                                                // empty string when none has been saved, and the
                                                // subscription is attempted either way.
                                                String registrationID = AppController_Thoddy.getSpIsFirstInstallThoddy().getString("gcm_deviceId", "");
                                                subscribeToPushNotifications(registrationID);

                                                QBChatService.getInstance().login(user, new QBEntityCallback() {

                                                        @Override
                                                        public void onSuccess(Object o, Bundle arg1) {
                                                                completeLogin();
                                                        }

                                                        @Override
                                                        public void onError(QBResponseException e) {
                                                                if (AppController_Thoddy.DEBUG)
                                                                        e.printStackTrace();
                                                                scheduleLogin();
                                                        }
                                                });


                                        }

                                        @Override
                                        public void onError(QBResponseException e) {
                                                if (AppController_Thoddy.DEBUG)
                                                        e.printStackTrace();
                                                scheduleLogin();
                                        }
                                });



                        }

                } catch (Exception e) {
                        scheduleLogin();
                        if (AppController_Thoddy.DEBUG)
                                e.printStackTrace();
                }
        }


        /**
         * Registers this device, identified by its ANDROID_ID, for GCM pushes in the production
         * environment; both outcomes of the request are ignored.
         */
        private void subscribeToPushNotifications(String registrationID) {

                QBSubscription subscription = new QBSubscription(QBNotificationChannel.GCM);
                subscription.setEnvironment(QBEnvironment.PRODUCTION);

                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                subscription.setDeviceUdid(deviceId);

                subscription.setRegistrationID(registrationID);
                QBPushNotifications.createSubscription(subscription, new QBEntityCallback() {
                        @Override
                        public void onSuccess(Object o, Bundle args) {

                        }

                        @Override
                        public void onError(QBResponseException e) {


                        }
                });
        }


        /**
         * The Handler binds to the calling thread's Looper, so the retry runs on that thread; on a
         * thread without a Looper the constructor throws and the catch leaves no retry pending.
         */
        private void scheduleLogin() {
                try {
                        new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        login();
                                }
                        }, 1000);
                } catch (Exception e) {

                }
        }

        /**
         * Starts sending presence every 15 seconds, then loads dialogs even if that step failed.
         */
        private void completeLogin() {
                try {
                        getChatManager();
                        QBChatService.getInstance().startAutoSendPresence(15);
                } catch (Exception e) {
                        if (AppController_Thoddy.DEBUG)
                                e.printStackTrace();
                }
                getDialogs();
        }

    /**
     * The listener is removed first so closing the connection is not logged; the service is
     * destroyed only when logout succeeds.
     */
    public void logout() {
         QBChatService.getInstance().removeConnectionListener(chatConnectionListener);
        QBChatService.getInstance().logout(new QBEntityCallback() {
            @Override
            public void onSuccess(Object o, Bundle bundle) {
                QBChatService.getInstance().destroy();
            }

            @Override
            public void onError(QBResponseException e) {

            }
        });

    }



    /**
     * Runs on its own thread with a Looper so that handlers and asynchronous callbacks created on
     * it have a queue; Looper.loop at the end keeps the thread alive. Up to 1000 dialogs of each
     * type are fetched into temporary maps, and the shared maps are replaced only after both
     * fetches succeed, so a failure leaves the previous ones intact. historyLoader runs in finally
     * with whatever dialogs were collected, even a partial list.
     */
    public void getDialogs() {
        new Thread() {
            public void run() {

                Looper.prepare();


                QBRequestGetBuilder customObjectRequestBuilder = new QBRequestGetBuilder();
                customObjectRequestBuilder.setLimit(1000);

                ArrayList<QBDialog> dialogsTmp = new ArrayList<>();
                HashMap<String, QBDialog> qbDialogsTmp = new HashMap<String, QBDialog>();
                try {

                    ArrayList<QBDialog> tmp = QBChatService.getChatDialogs(QBDialogType.PRIVATE, customObjectRequestBuilder, new Bundle());
                    HashMap<String, QBPrivateChat> dialogMap = new HashMap<String, QBPrivateChat>();
                    HashMap<String, QBGroupChat> dialogMapGroup = new HashMap<String, QBGroupChat>();
                    ArrayList<QBDialog> dialogList = new ArrayList<>();

                    for (QBDialog dialog : tmp) {
                        dialogsTmp.add(dialog);
                        dialogList.add(dialog);
                        qbDialogsTmp.put(dialog.getDialogId(), dialog);
                        // A private dialog lists both occupants; the one that is not myid is used,
                        // e.g. occupants [17, 42] with myid 17 gives 42.
                        int id = dialog.getOccupants().get(0);
                        if (id == myid) {
                            id = dialog.getOccupants().get(1);
                        }


                        QBPrivateChat chat = getChatManager().getChat(id);
                        if (chat == null) {
                            chat = QBChatService.getInstance().getPrivateChatManager().createChat(id, ChatService.getInstance(null));

                        }
                        if (chat != null) {
                            chat.addMessageListener(ChatService.getInstance(null));
                        }
                        dialogMap.put(dialog.getDialogId(), chat);

                    }


                    ArrayList<QBDialog> tmp1 = QBChatService.getChatDialogs(QBDialogType.GROUP, customObjectRequestBuilder, new Bundle());

                    DiscussionHistory discussionHistory = new DiscussionHistory();
                    discussionHistory.setMaxStanzas(0);

                    // Dialog metadata is recorded for every group, but only chats whose join
                    // succeeds go into dialogMapGroup.
                    for (final QBDialog dialog : tmp1) {

                        dialogsTmp.add(dialog);
                        dialogList.add(dialog);
                        qbDialogsTmp.put(dialog.getDialogId(), dialog);

                        // The library's existing chat for the room JID is reused, and one is
                        // created only when it has none.
                        QBGroupChat chat = QBChatService.getInstance().getGroupChatManager().getGroupChat(dialog.getRoomJid());

                        if (chat == null) {
                            chat = QBChatService.getInstance().getGroupChatManager().createGroupChat(dialog.getRoomJid());
                        }

                        if (chat != null) {
                            try {
                                chat.join(discussionHistory);
                                dialogMapGroup.put(dialog.getDialogId(), chat);
                                chat.addMessageListener(ChatService.getInstance(null));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }


                    // Contents are replaced, so a dialog the server no longer returns disappears
                    // from the shared maps.
                    ChatService.this.dialogs.clear();
                    ChatService.this.dialogs.putAll(dialogMap);

                    ChatService.this.groupDialogs.clear();
                    ChatService.this.groupDialogs.putAll(dialogMapGroup);

                    ChatService.this.qbDialogs.clear();
                    ChatService.this.qbDialogs.putAll(qbDialogsTmp);

                    // Private dialogs come first in this list, then groups; the broadcast that
                    // follows tells listeners the list has changed.
                    AppController_Thoddy.dialogs = dialogList;


                    Intent newFriendsBroadcast = new Intent(Broadcasts.FRIEND_LIST_CHANGE);
                    ChatService.this.context.sendBroadcast(newFriendsBroadcast);


                } catch (Exception e) {
                    if (AppController_Thoddy.DEBUG)
                        e.printStackTrace();
                } finally {
                    ChatService.this.historyLoader(dialogsTmp);
                }

                Looper.loop();

            }
        }.start();
    }

    public Map<Integer, QBUser> getDialogsUsers() {
        return dialogsUsers;
    }

    public void enterForeground() {
        if (!QBChatService.getInstance().isLoggedIn())
            login();
    }

    public QBUser getCurrentUser() {
        return QBChatService.getInstance().getUser();
    }


    /**
     * Builds a short preview, marks the dialog unread at the current time, looks up the sender's
     * display name, broadcasts the new message and a list change, and finally posts a system
     * notification when the messages preference allows it. Any exception is swallowed, so a
     * failure part way may leave broadcasts sent without a notification.
     */
    public void sendNotification(final Message chatMessage) {
        try {
        String messageText = "";
        if (chatMessage.getMessage() != null) {
            // Keeps the preview at 30 characters: a 40-character message becomes its first 27
            // characters plus "...". A message with a type set is always shown as "Image received"
            // instead.
            if (chatMessage.getMessage().length() > 30) {
                messageText = chatMessage.getMessage().substring(0, 27) + "...";
            } else {
                messageText = chatMessage.getMessage();
            }
        }

        if (chatMessage.getType() != null) {
            messageText = "Image received";
        }

        AppController_Thoddy.getDBHelper().setUnread(chatMessage.getDialogId(), System.currentTimeMillis());
        String user_name = "";


        // The name comes from the first messageList entry whose matchedUserQuickblox equals the
        // dialog id; with no match it stays empty.
        for (int i = 0; i < AppController_Thoddy.messageList.size(); i++) {
            if (AppController_Thoddy.messageList.get(i).get("matchedUserQuickblox").equals(chatMessage.getDialogId())) {
                user_name = AppController_Thoddy.messageList.get(i).get("matchedUserName");
                break;
            }
        }

        Intent newMessageReceived = new Intent("newMessageReceived");
        newMessageReceived.putExtra("Message", messageText);
        newMessageReceived.putExtra("opponentID", "" + chatMessage.getSender());
        newMessageReceived.putExtra("username", user_name);
        context.sendBroadcast(newMessageReceived);
        context.sendBroadcast(new Intent(Broadcasts.FRIEND_LIST_CHANGE));

        Intent intent = new Intent(context, CheckInActivity.class);
        intent.putExtra("TAB_MESSAGE", "TAB_MESSAGE");
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code is random in 0 to 99; with FLAG_UPDATE_CURRENT a repeated code updates the
        // extras of the existing PendingIntent.
        Random rand = new Random();
        int n = rand.nextInt(100);
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, n, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            // The preference is stored as a string and defaults to "true", so notifications are on
            // until it is set otherwise.
            if (Boolean.parseBoolean(AppController_Thoddy.getSpMatchPrefGMOOH().getString("messages", "true"))) {


                NotificationCompat.Builder builder = new NotificationCompat.Builder(
                        context);
                builder.setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_app_icon_n)
                        .setTicker("New Message From " + user_name.trim().split(" ")[0])
                        .setContentTitle("New Message")
                        .setContentText(user_name.trim().split(" ")[0] + ": " + messageText)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText("" + user_name.trim().split(" ")[0] + ": " + messageText))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                        .setContentIntent(contentIntent)
                        .setContentInfo("\n " + context.getResources().getString(R.string.app_name));
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = builder.build();
                // The second setDefaults call replaced DEFAULT_ALL, so vibration is added back
                // here together with sound and lights.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;

                // Fixed id 0 means each new notification replaces the previous one instead of
                // stacking.
                manager.notify(0, notification);

            }
        }catch (Exception e){
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }

    }

    /**
     * Messages delivered live by the library always go through the notifying path.
     */
    @Override
    public void processMessage(QBChat privateChat, final QBChatMessage chatMessage)
    {
        processMessage(privateChat, chatMessage, true);
    }

    /**
     * Takes type and id from the first attachment only, works out the send time in seconds and the
     * read state, saves the message, and then routes it to the open view or to a notification.
     */
    public void processMessage(QBChat privateChat, final QBChatMessage chatMessage, boolean notify)
    {
        String url = null;
        String type = null;
        if(chatMessage.getAttachments().size() >0)
        {

            QBAttachment att = new ArrayList<QBAttachment>(chatMessage.getAttachments()).get(0);
            type = att.getType();
            url = att.getId();
        }

        // Default send time is now, rounded to whole seconds, e.g. 12345678 ms gives 12346.
        Long sent = Math.round(new java.util.Date().getTime() / 1000.0);

        try {
            if(chatMessage.getDateSent() > 0) {
                sent = chatMessage.getDateSent();
            }else if(chatMessage.getPropertyNames().contains("date_sent")) {
                // Parsed through BigDecimal so a value with a fraction such as "1500.0" still
                // yields 1500; a parse failure keeps the previous value of sent.
                sent = new BigDecimal((String)chatMessage.getProperty("date_sent")).longValue();
            }
        }catch (Exception e){
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }

        // Read when the recipient appears among the read ids, or when the user sent it.
        boolean read = chatMessage.getReadIds().contains(chatMessage.getRecipientId());
        if(chatMessage.getSenderId() == myid)
        {
            read = true;
        }

        // sent is in seconds: an unmarkable message from the last week counts as read.
        if(!chatMessage.isMarkable() && !read && (new java.util.Date().getTime() / 1000 - sent) < (604800)){
            // A week is 604800 seconds (7 × 86400), e.g. a message sent 3 days ago, 259200
            // seconds, falls inside it.
            read = true;
        }


        // saveMessage returns null for a message it ignores, which the log shows as IGNORE and
        // which ends processing here; the sender_nick property is stored, or an empty string if it
        // is absent.
        Message message =
                AppController_Thoddy.getDBHelper().saveMessage(chatMessage.getDialogId(), chatMessage.getBody(), chatMessage.getId(), chatMessage.getSenderId(), sent, type, url, read, chatMessage.isMarkable(),(chatMessage.getProperties().containsKey("sender_nick"))?chatMessage.getProperty("sender_nick").toString():"" );

        if(AppUtils.showLogs)  Log.d("MESSAGE", "["+chatMessage.getDialogId()+"] "+"["+sent+"] "+"["+(chatMessage.isMarkable())+"] "+"["+read+"] "+"["+read+"] "+ "["+((message == null)?"IGNORE":"SAVED")+"]");


        // A message for the dialog the registered view shows goes straight to that view. Otherwise
        // only an unread, markable message marks its dialog unread at its send time and triggers
        // sendNotification.
        if(message != null && notify) {
            try{
                if (messageView != null && chatMessage.getDialogId().equals(messageView.getDialogId())) {
                    messageView.showMessage(message);
                } else if (!read && chatMessage.isMarkable()) {
                        AppController_Thoddy.getDBHelper().setUnread(message.getDialogId(), sent);
                        sendNotification(message);
                }
            }catch (Exception e){
                if (AppController_Thoddy.DEBUG)
                    e.printStackTrace();
            }


        }
    }

    @Override
    public void processError(QBChat qbChat, QBChatException e, QBChatMessage qbChatMessage) {

    }


    /**
     * For each dialog the database helper accepts, takes the local last-message time t, stores the
     * dialog's server-side last send time, and asynchronously requests up to 50 messages with
     * date_sent at or after t, newest first. Results are processed in reverse, oldest to newest,
     * with notifications enabled, followed by a list-change broadcast; request errors are ignored.
     */
    public void historyLoader(ArrayList<QBDialog> dialogs){
        for(QBDialog dialog : dialogs){
            if(AppController_Thoddy.dbHelper.isValidDialog(dialog.getDialogId())) {
                try {
                    QBRequestGetBuilder customObjectRequestBuilder = new QBRequestGetBuilder();
                    customObjectRequestBuilder.setLimit(50);
                    customObjectRequestBuilder.sortDesc("date_sent");
                    long t = AppController_Thoddy.getDBHelper().lastMessageTime(dialog.getDialogId());
                    AppController_Thoddy.getDBHelper().setLastTime(dialog.getDialogId(), dialog.getLastMessageDateSent());

                    customObjectRequestBuilder.gte("date_sent", t);

                    QBChatService.getDialogMessages(dialog, customObjectRequestBuilder, new QBEntityCallback<ArrayList<QBChatMessage>>() {
                        @Override
                        public void onSuccess(ArrayList<QBChatMessage> messages, Bundle args) {
                            for (int i = messages.size() - 1; i >= 0; i--) {
                                ChatService.getInstance(null).processMessage(null, messages.get(i), true);
                            }

                            ChatService.this.context.sendBroadcast(new Intent(Broadcasts.FRIEND_LIST_CHANGE));
                        }

                        @Override
                        public void onError(QBResponseException e) {
                        }

                    });

                } catch (Exception e) {
                    if (AppController_Thoddy.DEBUG)
                        e.printStackTrace();
                }

            }
        }
    }

}
