package com.quickblox.chat.exception;

/** Stand-in for the QuickBlox SDK: a chat message could not be delivered. */
public class QBChatException extends Exception {
    public QBChatException(String message) {
        super(message);
    }
}
