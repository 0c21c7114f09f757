/*
 * Holds one stored chat message as immutable fields fixed at construction; callers read it only
 * through getters.
 */
package com.norvarix.thoddy.quickblox.model;

/**
 * One stored chat message, as DbHelper keeps it: time in seconds; type and url are the attachment's type and file
 * id, both null for a text message.
 */
public class Message {
    private final String messageId;
    private final String dialogId;
    private final String message;
    private final int sender;
    /**
     * This is in seconds, not milliseconds, so multiply it by 1000 before giving it to Date or
     * Calendar.
     */
    private final long time;
    /**
     * Testing type for null alone tells a text message from an attachment.
     */
    private final String type;
    private final String url;
    /**
     * The field is final, so a message marked read must be built anew.
     */
    private final boolean read;
    private final boolean markable;
    private final String senderName;

    public Message(String messageId, String dialogId, String message, int sender, long time, String type,
                   String url, boolean read, boolean markable, String senderName) {
        this.messageId = messageId;
        this.dialogId = dialogId;
        this.message = message;
        this.sender = sender;
        this.time = time;
        this.type = type;
        this.url = url;
        this.read = read;
        this.markable = markable;
        this.senderName = senderName;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getMessage() {
        return message;
    }

    public int getSender() {
        return sender;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRead() {
        return read;
    }

    public String getSenderName() {
        return senderName;
    }
}
