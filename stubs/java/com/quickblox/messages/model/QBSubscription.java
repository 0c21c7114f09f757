package com.quickblox.messages.model;

/** Stand-in for the QuickBlox SDK: a device's subscription to chat pushes. */
public class QBSubscription {
    private final QBNotificationChannel channel;
    /**
     * Unlike the SDK class, these values have no getters.
     */
    private QBEnvironment environment;
    private String deviceUdid;
    private String registrationID;

    public QBSubscription(QBNotificationChannel channel) {
        this.channel = channel;
    }

    public void setEnvironment(QBEnvironment environment) {
        this.environment = environment;
    }

    public void setDeviceUdid(String deviceUdid) {
        this.deviceUdid = deviceUdid;
    }

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }
}
