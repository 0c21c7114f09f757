package com.quickblox.chat.model;

/** Stand-in for the QuickBlox SDK: the kinds of dialog (the chat server's "private" and "group"). */
public enum QBDialogType {
    /**
     * This stub has no PUBLIC_GROUP, a kind that QuickBlox's QBDialogType also has.
     */
    PRIVATE, GROUP
}
