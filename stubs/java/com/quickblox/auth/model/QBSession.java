package com.quickblox.auth.model;

/** Stand-in for the QuickBlox SDK: a session on the chat server. */
public class QBSession {
    private final int userId;
    private final String token;

    public QBSession(int userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
