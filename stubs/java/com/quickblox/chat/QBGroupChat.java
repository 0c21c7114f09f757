package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

/** Stand-in for the QuickBlox SDK: a group dialog's room, named by a jid "<app>_<dialog id>@<host>". */
public class QBGroupChat extends QBChat {
    private final String dialogId;

    QBGroupChat(String dialogId) {
        this.dialogId = dialogId;
    }

    /** The server keeps no per-room presence: joining needs the chat login, and the room's history is not replayed. */
    public void join(DiscussionHistory history) throws SmackException.NotConnectedException {
        if (!QBChatService.getInstance().isLoggedIn()) {
            throw new SmackException.NotConnectedException("not logged in to chat");
        }
    }

    @Override
    protected void address(QBChatMessage message) {
        message.setDialogId(dialogId);
    }
}
