package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (the push service is not rebuilt here). register gives this
 * device a registration id for a sender; getMessageType reads the type a push intent carries, a
 * plain data message when it names none.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** The same device and sender always get the same id. */
    public String register(String... senderIds) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        StringBuilder key = new StringBuilder(context.getPackageName() + "/" + device);
        for (String sender : senderIds)
            key.append('/').append(sender);
        // The id is made on the device and no server is asked, unlike GCM, whose register contacts
        // its servers, blocks and can throw IOException.
        return UUID.nameUUIDFromBytes(key.toString().getBytes()).toString();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
