package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the QuickBlox SDK: the private chats of the signed-in user, by opponent's chat user id. */
public class QBPrivateChatManager {
    private final Map<Integer, QBPrivateChat> chats = new ConcurrentHashMap<>();

    public QBPrivateChat getChat(int opponentId) {
        return chats.get(opponentId);
    }

    public QBPrivateChat createChat(int opponentId, QBMessageListener listener) {
        QBPrivateChat chat = new QBPrivateChat(opponentId);
        if (listener != null) {
            chat.addMessageListener(listener);
        }
        chats.put(opponentId, chat);
        return chat;
    }
}
