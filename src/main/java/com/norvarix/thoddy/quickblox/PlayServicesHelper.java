/*
 * Registers this device for GCM pushes once and ties the resulting id to chat pushes. Construction
 * starts the work: when Play services are present and no gcm_deviceId is stored, registration runs
 * on an AsyncTask. onPostExecute then stores the id on the main thread and subscribes it at once
 * only when chat is already logged in.
 */
package com.norvarix.thoddy.quickblox;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.utils.AppUtils;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBSubscription;

/**
 * Makes sure this device can get chat pushes: with Play services there, it registers with GCM when
 * no id is stored, keeps the id as gcm_deviceId in the first-install preferences and subscribes
 * it for chat pushes. A chat login made later subscribes the stored id itself (ChatService).
 */
public class PlayServicesHelper {
    private static final String TAG = "PlayServicesHelper";
    private final Context context;

    public PlayServicesHelper(Activity activity) {
        // Only the application context is kept, so the helper holds no reference to the activity
        // while the background task runs.
        context = activity.getApplicationContext();
        // An empty stored id is the only trigger, so once an id is saved this class never
        // registers the device again.
        if (AppUtils.checkPlayServices(activity, TAG)
                && AppController_Thoddy.getSpIsFirstInstallThoddy().getString("gcm_deviceId", "").equals(""))
            registerInBackground();
    }

    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The call blocks on the network, which is why it runs in doInBackground; any
                    // failure yields null.
                    return GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_regId));
                } catch (Exception e) {
                    if (AppController_Thoddy.DEBUG)
                        e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                // A null or empty id leaves the preference empty, so the next construction retries
                // the registration.
                if (registrationId == null || registrationId.equals(""))
                    return;
                AppController_Thoddy.getSpIsFirstInstallThoddy().edit().putString("gcm_deviceId", registrationId).commit();
                if (QBChatService.getInstance().isLoggedIn())
                    subscribe(registrationId);
            }
        }.execute();
    }

    private void subscribe(String registrationId) {
        QBSubscription subscription = new QBSubscription(QBNotificationChannel.GCM);
        subscription.setEnvironment(QBEnvironment.PRODUCTION);
        // ANDROID_ID serves as the device udid that the subscription is keyed to.
        subscription.setDeviceUdid(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        subscription.setRegistrationID(registrationId);
        QBPushNotifications.createSubscription(subscription, new QBEntityCallback() {
            @Override
            public void onSuccess(Object o, Bundle args) {
            }

            @Override
            public void onError(QBResponseException e) {
                // A failure is only logged; the stored id stays, and no retry is scheduled here.
                if (AppUtils.showLogs)
                    Log.v(TAG, "push subscription failed: " + e);
            }
        });
    }
}
