package com.quickblox.core.exception;

/** Stand-in for the QuickBlox SDK: a request to the chat server failed (status 0 when it was not reached). */
public class QBResponseException extends Exception {
    private final int status;

    public QBResponseException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getHttpStatusCode() {
        return status;
    }
}
