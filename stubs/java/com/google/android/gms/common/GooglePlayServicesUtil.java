package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' availability check (Play services are not rebuilt here): the device
 * has them.
 */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS in this stub, unlike Play services, which returns an error code when the
        // services are missing, out of date or disabled.
        return ConnectionResult.SUCCESS;
    }
}
