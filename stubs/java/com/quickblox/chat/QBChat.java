package com.quickblox.chat;

import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.ChatServer;

import org.jivesoftware.smack.SmackException;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the QuickBlox SDK: one conversation. Sends and read receipts go to the chat server in order on its
 * worker thread; QBChatService hands the messages it receives to this chat's listeners.
 */
public abstract class QBChat {
    private final Set<QBMessageListener> listeners = new CopyOnWriteArraySet<>();

    public void addMessageListener(QBMessageListener listener) {
        listeners.add(listener);
    }

    /** Fills in id, sender and time, then sends; a failure goes to the listeners' processError. */
    public void sendMessage(final QBChatMessage message) throws SmackException.NotConnectedException {
        if (!QBChatService.getInstance().isLoggedIn()) {
            throw new SmackException.NotConnectedException("not logged in to chat");
        }
        if (message.getId() == null) {
            message.setId(UUID.randomUUID().toString().replace("-", "").substring(0, 24));
        }
        message.setSenderId(ChatServer.userId());
        if (message.getDateSent() == 0) {
            message.setDateSent(System.currentTimeMillis() / 1000);
        }
        address(message);
        final JSONObject body;
        try {
            body = message.toJson();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        ChatServer.async(() -> ChatServer.call("POST", "messages", body), new com.quickblox.core.QBEntityCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject sent, android.os.Bundle params) {
            }

            @Override
            public void onError(com.quickblox.core.exception.QBResponseException e) {
                for (QBMessageListener l : listeners) {
                    l.processError(QBChat.this, new QBChatException(e.getMessage()), message);
                }
            }
        });
    }

    /** Tells the chat server that this user has read the message. */
    public void readMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        if (!QBChatService.getInstance().isLoggedIn()) {
            throw new SmackException.NotConnectedException("not logged in to chat");
        }
        final JSONObject body = new JSONObject();
        try {
            body.put("dialog_id", message.getDialogId()).put("message_id", message.getId());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        ChatServer.async(() -> ChatServer.call("POST", "messages/read", body), null);
    }

    /** Sets where the message goes: the opponent of a private chat, or the dialog of a group. */
    protected abstract void address(QBChatMessage message);

    void deliver(QBChatMessage message) {
        for (QBMessageListener l : listeners) {
            l.processMessage(this, message);
        }
    }
}
