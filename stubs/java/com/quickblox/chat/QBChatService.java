package com.quickblox.chat;

import android.os.Bundle;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.ChatServer;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the QuickBlox SDK: the chat connection of the signed-in user. While logged in, a receiving thread
 * asks the chat server for new messages to this user (System property "quickblox.poll_ms", default 500) and hands
 * each to the listeners of its chat (the private chat with its sender, or the group room of its dialog) on that
 * thread. Messages of a chat not yet made are not handed on; the dialog's history brings them.
 */
public class QBChatService {
    private static QBChatService instance;
    private final QBPrivateChatManager privateChatManager = new QBPrivateChatManager();
    private final QBGroupChatManager groupChatManager = new QBGroupChatManager();
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private volatile QBUser user;
    private volatile Thread receiver;
    private volatile boolean reconnectionAllowed;

    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
        }
        return instance;
    }

    /** No protocol trace to switch: requests are plain HTTP. */
    public static void setDebugEnabled(boolean enabled) {
    }

    /** When allowed, the receiving thread keeps trying through failures other than a lost session. */
    public void setReconnectionAllowed(boolean allowed) {
        reconnectionAllowed = allowed;
    }

    /** Every request stands alone, so there is no stream to manage. */
    public void setUseStreamManagement(boolean use) {
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public QBUser getUser() {
        return user;
    }

    public QBPrivateChatManager getPrivateChatManager() {
        return privateChatManager;
    }

    public QBGroupChatManager getGroupChatManager() {
        return groupChatManager;
    }

    /** Blocking; needs the session QBAuth.createSession made for this user. */
    public synchronized void login(QBUser chatUser) throws QBResponseException {
        // Unlike QuickBlox, whose chat login authenticates with the user's password over XMPP,
        // this stub checks only that the id matches the session's user and never reads the
        // password.
        if (chatUser.getId() == null || !ChatServer.hasSession() || chatUser.getId() != ChatServer.userId()) {
            throw new QBResponseException(401, "no session for this chat user");
        }
        if (user != null && user.getId().equals(chatUser.getId())) {
            return;
        }
        stopReceiving();
        long last;
        try {
            last = ChatServer.call("GET", "messages/new", null).getLong("last");
        } catch (JSONException e) {
            throw new QBResponseException(0, "login: " + e);
        }
        user = chatUser;
        final long start = last;
        receiver = new Thread(() -> receive(start), "quickblox-receiver");
        receiver.setDaemon(true);
        receiver.start();
    }

    public void login(final QBUser chatUser, QBEntityCallback callback) {
        ChatServer.async(() -> {
            login(chatUser);
            return null;
        }, callback);
    }

    public void logout(QBEntityCallback callback) {
        ChatServer.async(() -> {
            stopReceiving();
            user = null;
            for (ConnectionListener l : connectionListeners) {
                l.connectionClosed();
            }
            return null;
        }, callback);
    }

    /** Drops this connection with its chats; the next getInstance starts a new one. */
    public void destroy() {
        stopReceiving();
        user = null;
        synchronized (QBChatService.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** Presence is not rebuilt: the chat server tells no one who is online. */
    public void startAutoSendPresence(int seconds) {
    }

    public static ArrayList<QBDialog> getChatDialogs(QBDialogType type, QBRequestGetBuilder builder, Bundle params)
            throws QBResponseException {
        Map<String, String> query = new LinkedHashMap<>(builder.getParams());
        query.put("type", type.name().toLowerCase(Locale.US));
        ArrayList<QBDialog> dialogs = new ArrayList<>();
        try {
            JSONArray items = ChatServer.call("GET", "dialogs" + ChatServer.query(query), null).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                dialogs.add(QBDialog.fromJson(items.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new QBResponseException(0, "dialogs: " + e);
        }
        return dialogs;
    }

    public static void getDialogMessages(final QBDialog dialog, QBRequestGetBuilder builder,
                                         QBEntityCallback<ArrayList<QBChatMessage>> callback) {
        final Map<String, String> query = new LinkedHashMap<>(builder.getParams());
        query.put("dialog_id", dialog.getDialogId());
        ChatServer.async(() -> messages(ChatServer.call("GET", "messages" + ChatServer.query(query), null)), callback);
    }

    private static ArrayList<QBChatMessage> messages(JSONObject answer) throws JSONException {
        ArrayList<QBChatMessage> list = new ArrayList<>();
        JSONArray items = answer.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            list.add(QBChatMessage.fromJson(items.getJSONObject(i)));
        }
        return list;
    }

    private void stopReceiving() {
        Thread t = receiver;
        receiver = null;
        if (t != null) {
            t.interrupt();
        }
    }

    private void deliver(JSONObject item) {
        try {
            QBChat chat = "group".equals(item.optString("dialog_type"))
                    ? groupChatManager.byDialog(item.getString("dialog_id"))
                    : privateChatManager.getChat(item.getInt("sender_id"));
            // A message with no chat for its sender is dropped here, unlike QuickBlox, whose
            // private chat manager makes that chat and tells its manager listeners.
            if (chat != null) {
                chat.deliver(QBChatMessage.fromJson(item));
            }
        } catch (JSONException | RuntimeException e) {
            // a message that can't be read or handled is skipped
        }
    }

    private void receive(long after) {
        long pause = Long.getLong("quickblox.poll_ms", 500);
        while (receiver == Thread.currentThread()) {
            try {
                // Messages come by polling here, unlike QuickBlox, whose chat pushes them over an
                // XMPP connection, so one can arrive a poll pause late.
                JSONObject answer = ChatServer.call("GET", "messages/new?after=" + after, null);
                JSONArray items = answer.getJSONArray("items");
                for (int i = 0; i < items.length() && receiver == Thread.currentThread(); i++) {
                    deliver(items.getJSONObject(i));
                }
                after = answer.getLong("last");
            } catch (QBResponseException e) {
                if (e.getHttpStatusCode() == 401 || !reconnectionAllowed) {
                    if (receiver == Thread.currentThread()) {
                        user = null;
                        for (ConnectionListener l : connectionListeners) {
                            l.connectionClosedOnError(e);
                        }
                    }
                    return;
                }
            } catch (JSONException e) {
                // an answer the chat can't read is asked for again
            }
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
