package com.quickblox.chat.listeners;

import com.quickblox.chat.QBChat;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.model.QBChatMessage;

/** Stand-in for the QuickBlox SDK: receives a chat's messages (on the chat's receiving thread) and send failures. */
public interface QBMessageListener {
    void processMessage(QBChat chat, QBChatMessage message);

    void processError(QBChat chat, QBChatException e, QBChatMessage message);
}
