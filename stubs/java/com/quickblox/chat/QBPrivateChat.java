package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;

/** Stand-in for the QuickBlox SDK: the one-to-one conversation with one other chat user. */
public class QBPrivateChat extends QBChat {
    private final int opponentId;

    QBPrivateChat(int opponentId) {
        this.opponentId = opponentId;
    }

    @Override
    protected void address(QBChatMessage message) {
        message.setRecipientId(opponentId);
    }
}
