package com.quickblox.messages.model;

/** Stand-in for the QuickBlox SDK: which push environment a subscription is for. */
public enum QBEnvironment {
    DEVELOPMENT, PRODUCTION
}
