/*
 * String constants for GCM push registration and for push-related log and intent labels;
 * PROJECT_NUMBER and GSM_SENDER hold the same value.
 */
package com.norvarix.thoddy.quickblox;

public class Consts {
    public static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

    public static final String NEW_PUSH_EVENT = "new-push-event";
    public static final String EXTRA_MESSAGE = "message";

    public static final String GSM_SENDER = "YOUR_GCM_SENDER_ID";
    public static final String GCM_INTENT_SERVICE = "GcmIntentService";
    public static final String GCM_NOTIFICATION = "Mixle";

    public static final String GCM_SEND_ERROR = "Send error: ";
    public static final String GCM_DELETED_MESSAGE = "Deleted messages on server: ";
    public static final String GCM_RECEIVED = "Received: ";
}
