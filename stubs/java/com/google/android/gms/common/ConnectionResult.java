package com.google.android.gms.common;

/**
 * Stand-in for Play services' connection result codes (Play services are not rebuilt here): only
 * the code that says they are there.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
