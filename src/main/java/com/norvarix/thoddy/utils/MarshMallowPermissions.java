/*
 * Static helpers for Android runtime permissions, grouped by feature. Each checkPermissionFor
 * method returns true only when every permission it tests is granted, and each
 * requestPermissionFor method asks for its group's array under a fixed request code. The calling
 * Activity must match the codes 101 to 106 in its onRequestPermissionsResult. The location,
 * storage and camera requests show a toast instead of asking when a rationale is due, while the
 * account, contact and phone state requests show the toast and then ask anyway.
 */
package com.norvarix.thoddy.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class MarshMallowPermissions {
    /**
     * The codes are distinct so that one result callback can tell the groups apart.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 101;
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 102;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 103;
    public static final int ACCOUNT_PERMISSION_REQUEST_CODE = 104;
    public static final int CONTACT_PERMISSION_REQUEST_CODE = 105;
    public static final int PSTATE_PERMISSION_REQUEST_CODE = 106;

    private static final String[] LOCATION_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static final String[] STORAGE_PERMS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Camera access also requests WRITE_EXTERNAL_STORAGE, so checkPermissionForCamera fails when
     * either one is missing.
     */
    private static final String[] CAMERA_PERMS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] ACCOUNT_PERMS = {
            Manifest.permission.GET_ACCOUNTS
    };

    private static final String[] CONTACT_PERMS = {
            Manifest.permission.READ_CONTACTS
    };

    private static final String[] PSTATE_PERMS = {
            Manifest.permission.READ_PHONE_STATE
    };

    public static boolean checkPermissionForLocation(Activity context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Both read and write must be granted; with only read granted this returns false.
     */
    public static boolean checkPermissionForStorage(Activity context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean checkPermissionForCamera(Activity context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        int result1 = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean checkPermissionForAccount(Activity context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean checkPermissionForContact(Activity context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Takes a plain Context, unlike the other checks, so it can be called outside an Activity.
     */
    public static boolean checkPermissionForPhoneState(Context context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestPermissionForLocation(Activity context) {
        // Only the group's first permission is tested for a rationale. The answer is false both
        // before the first request and after the user chose not to be asked again, so the request
        // is sent in both cases; in the latter case Android answers with a denial and shows no
        // dialog.
        boolean should_show = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION);

        // When a rationale is due, this branch only shows the toast and does not request, which
        // leaves the user to grant the permission in the app settings.
        if (should_show) {
            Toast.makeText(context, "Location permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(context, LOCATION_PERMS, LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    public static void requestPermissionForStorage(Activity context) {
        // Only READ_EXTERNAL_STORAGE decides the toast branch; WRITE_EXTERNAL_STORAGE is requested
        // with it but is not consulted here.
        boolean should_show = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (should_show) {
            Toast.makeText(context, "External Storage permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(context, STORAGE_PERMS, STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    public static void requestPermissionForCamera(Activity context) {
        boolean should_show = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA);

        if (should_show) {
            Toast.makeText(context, "Camera permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(context, CAMERA_PERMS, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    public static void requestPermissionForAccount(Activity context) {
        boolean should_show = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.GET_ACCOUNTS);

        // Unlike the three requests above, the toast does not replace the request: the system
        // dialog is asked for whether or not a rationale is due.
        if (should_show) {
            Toast.makeText(context, "Account permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        }

        ActivityCompat.requestPermissions(context, ACCOUNT_PERMS, ACCOUNT_PERMISSION_REQUEST_CODE);
    }

    public static void requestPermissionForContact(Activity context) {
        boolean should_show = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_CONTACTS);

        if (should_show) {
            Toast.makeText(context, "Contact permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        }

        ActivityCompat.requestPermissions(context, CONTACT_PERMS, CONTACT_PERMISSION_REQUEST_CODE);
    }

    /**
     * Follows the same toast-then-request pattern as the account and contact requests, under
     * PSTATE_PERMISSION_REQUEST_CODE.
     */
    public static void requestPermissionForPhoneState(Activity context) {
        boolean should_show = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_PHONE_STATE);

        if (should_show) {
            Toast.makeText(context, "Phone state read permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        }

        ActivityCompat.requestPermissions(context, PSTATE_PERMS, PSTATE_PERMISSION_REQUEST_CODE);
    }
}
