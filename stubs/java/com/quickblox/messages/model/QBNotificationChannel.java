package com.quickblox.messages.model;

/** Stand-in for the QuickBlox SDK: the push channel of a subscription. */
public enum QBNotificationChannel {
    GCM
}
