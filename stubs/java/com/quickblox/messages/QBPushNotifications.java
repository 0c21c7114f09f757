package com.quickblox.messages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;

/**
 * Stand-in for the QuickBlox SDK's push service, which is not rebuilt: a subscription is accepted and answered
 * on the main thread, and no push is ever sent.
 */
public final class QBPushNotifications {
    private QBPushNotifications() {
    }

    /**
     * Unlike the SDK, no request object is returned and onError never fires.
     */
    public static void createSubscription(QBSubscription subscription, final QBEntityCallback callback) {
        final ArrayList<QBSubscription> made = new ArrayList<>();
        made.add(subscription);
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(made, new Bundle()));
    }
}
