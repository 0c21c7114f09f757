/*
 * Static helpers used across screens, several of which share app-wide state.
 * callWebServicePostWithToken reads base64EncodedCredentials, and logout resets it together with
 * the login preferences, chat tables and polling flags. checkGpsAndsaveLocationAddress writes
 * AppController_Thoddy's coordinates at once and its address fields later, from a thread. The
 * other helpers are stateless queries about the device, the package, pictures and JSON flags.
 */
package com.norvarix.thoddy.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.activity.LoginActivity;
import com.norvarix.thoddy.quickblox.ChatService;
import com.norvarix.thoddy.service.Execute_Poll_ForMatchUser_Service;
import com.quickblox.chat.QBChatService;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

/**
 * Helpers the screens share: network and GPS state, the authorised JSON post, logout, location and
 * address, version info, pictures and dialogs.
 */
public class AppUtils {
    /**
     * Gates the Log.v calls in this class; debug stack traces follow AppController_Thoddy.DEBUG
     * instead.
     */
    public static boolean showLogs = false;

    /**
     * The Authorization header of every call: "Basic " + Base64(UserId:Usertoken), empty while no
     * one is signed in.
     */
    public static String base64EncodedCredentials = "";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void alertDialog(Context context, String message) {
        alertDialog(context, message, null);
    }

    public static void alertDialog(Context context, String message, String title) {
        // Any exception from building or showing the dialog, such as the context's window being
        // gone, is swallowed and only printed when DEBUG is on.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
            if (title != null)
                builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * Posts json with the credentials and returns the reply's body; "" when the server answers
     * other than 2xx, which callers take as a lost session. A call that does not reach the server
     * or breaks off throws, so that callers can tell a network error from a lost session. Blocks:
     * call it off the main thread.
     */
    public static String callWebServicePostWithToken(String json, String url, String TAG) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // The call gives up after 15 s without a connection or 30 s without data, and either
            // timeout reaches the caller as an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            // The header is left off while no one is signed in, rather than sent empty.
            if (base64EncodedCredentials != null && base64EncodedCredentials.length() > 0)
                connection.setRequestProperty("Authorization", base64EncodedCredentials);

            OutputStream out = connection.getOutputStream();
            // A null json is sent as an empty body.
            out.write((json == null ? "" : json).getBytes("UTF-8"));
            out.close();

            // Reading the code sends the request; an unreachable server throws here or at
            // getOutputStream instead of returning "".
            int code = connection.getResponseCode();
            // Any status outside 200-299, such as 401 or 500, returns "" without reading the body.
            if (code < 200 || code > 299) {
                if (showLogs)
                    Log.v(TAG, url + " answered " + code);
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads in 4 KB chunks until the end of the stream, so the whole body is held in
            // memory.
            while ((n = in.read(buffer)) != -1)
                body.write(buffer, 0, n);
            in.close();
            if (showLogs)
                Log.v(TAG, url + " result " + body.toString("UTF-8"));
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            // This runs on every path, thrown errors included, so the connection is always
            // released.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Ends the session: the login and user preferences and the chat tables are cleared, chat is
     * logged out, polling stops, and LoginActivity opens as a new task.
     */
    public static void logout(Context context) {
        // commit writes synchronously, so the cleared preferences are on disk before LoginActivity
        // starts.
        AppController_Thoddy.getSpIsLoginThoddy().edit().clear().commit();
        AppController_Thoddy.getSpUserInfoThoddy().edit().clear().commit();
        AppController_Thoddy.getDBHelper().clearUserTable();
        AppController_Thoddy.getDBHelper().clearMessageTable();
        AppController_Thoddy.messageList.clear();
        // These static session fields live in memory, so they must be reset here or they would
        // outlast the logout while the process lives.
        AppController_Thoddy.USERID = "";
        AppController_Thoddy.logged_in = false;
        base64EncodedCredentials = "";
        Execute_Poll_ForMatchUser_Service.isCheckedIn = false;
        Execute_Poll_ForMatchUser_Service.isMatched = false;

        // The guard ensures a chat logout failure cannot keep the polling service running or stop
        // the login screen from opening.
        try {
            if (QBChatService.getInstance().isLoggedIn())
                ChatService.getInstance(context.getApplicationContext()).logout();
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
        context.stopService(new Intent(context, Execute_Poll_ForMatchUser_Service.class));

        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK removes every screen beneath the login screen, so Back cannot
        // return into the signed-out session; NEW_TASK also lets a non-activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Keeps the current fix in AppController_Thoddy.latitude/longitude; the address fields follow
     * once a geocoder answers, on a background thread.
     */
    public static void checkGpsAndsaveLocationAddress(final Context context, final String TAG) {
        final Location location = getCurrentLocation(context, TAG);
        // When there is no location, the previous coordinates and address stay untouched.
        if (location == null)
            return;
        AppController_Thoddy.latitude = location.getLatitude();
        AppController_Thoddy.longitude = location.getLongitude();
        // Without a geocoder, only the coordinates are updated.
        if (!Geocoder.isPresent())
            return;

        // getFromLocation blocks on a lookup, so it runs off the calling thread, and the address
        // fields change some time after this method returns.
        new Thread() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = new Geocoder(context.getApplicationContext(), Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses == null || addresses.isEmpty())
                        return;
                    Address address = addresses.get(0);
                    AppController_Thoddy.city = address.getLocality();
                    AppController_Thoddy.state = address.getAdminArea();
                    AppController_Thoddy.country = address.getCountryName();
                    AppController_Thoddy.mAddress = address.getAddressLine(0);
                    StringBuilder full = new StringBuilder();
                    // Joins every address line with ", "; when the address has no lines,
                    // getMaxAddressLineIndex is -1 and full_address becomes "".
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                        full.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
                    AppController_Thoddy.full_address = full.toString();
                } catch (Exception e) {
                    if (showLogs)
                        Log.v(TAG, "no address for the fix: " + e);
                }
            }
        }.start();
    }

    /**
     * The newest last-known fix of the GPS and network providers, null when there is none or
     * location is not permitted.
     */
    public static Location getCurrentLocation(Context context, String TAG) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Each provider has its own try, so a missing permission or an absent provider is
            // logged and the other provider is still asked; a null manager fails both and yields
            // null.
            try {
                Location location = manager.getLastKnownLocation(provider);
                // The newer reading wins: a GPS reading from 10 minutes ago loses to a network
                // reading from 1 minute ago.
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (Exception e) {
                if (showLogs)
                    Log.v(TAG, provider + ": " + e);
            }
        }
        return best;
    }

    public static boolean isGpsOn(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The match is on the fully qualified class name, so only that exact class counts, not
            // a subclass.
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * A flag the server may send as a boolean, a number or text ("true", "1"); fallback when it
     * is missing.
     */
    public static boolean getFromJSON(JSONObject object, String key, boolean fallback) {
        // opt returns null for a missing key, which falls through to fallback; JSONObject.NULL
        // falls through as well.
        Object value = object.opt(key);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).intValue() != 0;
        if (value instanceof String)
            return "true".equalsIgnoreCase((String) value) || "1".equals(value);
        return fallback;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // A failed package lookup gives "" instead of throwing.
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // A failed package lookup gives 0 instead of throwing.
            return 0;
        }
    }

    /**
     * The file behind a picked picture: a file: Uri's own path, else the media store's DATA column.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // A file: Uri already carries the path, so no query is made.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            // A null or empty cursor falls back to the Uri's own path component.
            return uri.getPath();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * A new file for a camera picture (type 1) in the app's pictures folder.
     */
    public static Uri getOutputMediaFileUri(int type, String TAG) {
        Context context = AppController_Thoddy.getInstance();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // When shared external storage is unavailable the folder is null, so the picture goes
        // under internal files instead.
        if (dir == null)
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Named by the millisecond clock as IMG_<millis>.jpg, with no extension for any type other
        // than 1; the file itself is not created here.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + (type == 1 ? ".jpg" : ""));
        if (showLogs)
            Log.v(TAG, "output media file " + file);
        return Uri.fromFile(file);
    }

    /**
     * Logs the SHA-1 of each key the package is signed with (the hash sign-in services ask for).
     */
    @SuppressWarnings("deprecation")
    public static void generateSHA(Context context, String packageName, String TAG) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null)
                return;
            for (Signature signature : info.signatures) {
                // "SHA" names SHA-1 in the Java providers; a fresh digest for each signature keeps
                // the hashes from mixing.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                if (showLogs)
                    Log.v(TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
        }
    }

    /** The picture as JPEG bytes, the profile photo upload's format. */
    public static byte[] compressByteImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality is 90 of 100, and any transparency is lost in JPEG.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Whether Play services are on this device, so that push registration may go on. */
    public static boolean checkPlayServices(Context context, String TAG) {
        // Any other result, such as Play services missing or outdated, counts as unavailable, and
        // the user is not prompted.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean checkDeviceSupportCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        // Either a back or a front camera is enough.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }
}
