/*
 * Holds the process-wide state that the screens share, and sets it up once per process start.
 * onCreate assigns instance, opens the chat database, builds the four image option sets and
 * initialises the image loader. It then restores a stored session into USERID, logged_in and
 * AppUtils.base64EncodedCredentials and fills messageList. The static getters give code with no
 * context the preference files, the database and the image options. Every preference getter goes
 * through instance, so none of them works before onCreate has run.
 */
package com.norvarix.thoddy;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.norvarix.thoddy.models.Broadcasts;
import com.norvarix.thoddy.models.Place;
import com.norvarix.thoddy.models.Thought;
import com.norvarix.thoddy.utils.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quickblox.chat.model.QBDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Application: owns the five preference files, the local chat database, the image loader and
 * the state the screens share. At start a stored session (is_Login and UserId) is restored, so
 * the calls made before any screen signs in carry the user's credentials.
 */
public class AppController_Thoddy extends Application {
    /**
     * Prints the stack traces that the screens catch.
     */
    public static boolean DEBUG = true;

    /**
     * Assigned first in onCreate. prefs and the lazy branch of getDBHelper both depend on it, so
     * it must be set before either is used.
     */
    private static AppController_Thoddy instance;

    /**
     * USERID is read from preferences on every start. logged_in is true only when is_Login is set
     * and a non-empty UserId is stored, so USERID can hold an id while logged_in is false.
     */
    public static String USERID = "";
    public static boolean logged_in = false;

    /**
     * The place checked in at and the thought picked there.
     */
    public static Place place;
    public static Thought thought;

    public static ArrayList<Place> checkInList = new ArrayList<Place>();
    public static ArrayList<HashMap<String, String>> thoughtsList = new ArrayList<HashMap<String, String>>();
    public static ArrayList<HashMap<String, String>> funStuffList = new ArrayList<HashMap<String, String>>();
    /**
     * loadMessageList clears and refills this list in place. ViewAdapterMessage, ChatActivity and
     * MessagesActivity.openChat all hold or index this same object, so they see every reload. An
     * index taken before a reload may point at another row afterwards.
     */
    public static ArrayList<HashMap<String, String>> messageList = new ArrayList<HashMap<String, String>>();
    public static ArrayList<QBDialog> dialogs = new ArrayList<QBDialog>();

    /**
     * The last fix and the address a geocoder gave for it (see AppUtils.checkGpsAndsaveLocationAddress).
     */
    public static double latitude, longitude;
    public static String city = "", state = "", country = "", mAddress = "", full_address = "";
    /**
     * True once a nearby-places lookup has answered; locationError is shown when none are around.
     */
    public static boolean checked = false;
    public static String locationError = "";

    /**
     * Created in onCreate. getDBHelper creates it again only if it is still null.
     */
    public static DbHelper dbHelper;

    /**
     * Built once in onCreate; each getter returns null if called before that.
     */
    private static DisplayImageOptions optionsProfilePic, optionsAppIcon, optionsProfileCoverPic, optionsProfileMessage;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dbHelper = new DbHelper(this);

        optionsProfilePic = cachedOptions(R.drawable.core_placeholder_profile).build();
        // Uses the same placeholder as optionsProfilePic but is a separate object, so the two can
        // be changed independently.
        optionsProfileMessage = cachedOptions(R.drawable.core_placeholder_profile).build();
        optionsAppIcon = cachedOptions(R.drawable.core_placeholder_place).build();
        // EXACTLY scales the decoded image to the target size. This set is also the loader's
        // default, so displayImage calls without options use it.
        optionsProfileCoverPic = cachedOptions(R.drawable.ic_profile_cover_pic)
                .imageScaleType(ImageScaleType.EXACTLY).build();

        // Only where one process starts the application more than once is a loader set up already.
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();
        // The disk cache limit is 50 * 1024 * 1024 = 52,428,800 bytes.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(optionsProfileCoverPic)
                .diskCacheSize(50 * 1024 * 1024)
                .build());

        // A stored session: the credentials are built as ProfileActivity builds them.
        boolean session = getSpIsLoginThoddy().getBoolean("is_Login", false)
                && !TextUtils.isEmpty(getSpUserInfoThoddy().getString("UserId", ""));
        USERID = getSpUserInfoThoddy().getString("UserId", "");
        logged_in = session;
        // The credentials are "Basic " plus the Base64 of "id:token". NO_WRAP keeps the value on
        // one line so it fits in a header. For example, id 42 and token abc encode "42:abc" as
        // NDI6YWJj. Without a session the value is empty.
        AppUtils.base64EncodedCredentials = session ? "Basic " + Base64.encodeToString(
                (USERID + ":" + getSpUserInfoThoddy().getString("Usertoken", "")).getBytes(),
                Base64.NO_WRAP) : "";
        if (session)
            loadMessageList();
        // The poll service clears messageList on a new connection and asks for it again.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Skips the reload while nobody is signed in. This anonymous receiver is
                // registered once per process and is never unregistered in this class.
                if (logged_in)
                    loadMessageList();
            }
        }, new IntentFilter(Broadcasts.FRIEND_LIST_CHANGE));
    }

    /**
     * Rebuilds messageList from the signed-in user's conversations in the local DB, newest first:
     * the conversations screen lists it and chat notifications take the sender's name from it.
     */
    public static void loadMessageList() {
        // Clearing first means a null or empty cursor leaves the list empty rather than holding
        // rows from before.
        messageList.clear();
        // The id is read from preferences, not from USERID, so the query follows whatever
        // LoginActivity.saveSession last committed.
        Cursor c = getDBHelper().getMatchUserInfoRequest(getSpUserInfoThoddy().getString("UserId", ""));
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // These keys are the ones other screens read. openChat compares
                    // matchedUserQuickblox with a dialog id. ChatActivity parses matchedUserQId
                    // and moderator as ints and treats isGroup "1" as a group.
                    HashMap<String, String> row = new HashMap<>();
                    row.put("matchedUserQuickblox", c.getString(c.getColumnIndex(DbHelper.KEY_USER_QUICKBLOX)));
                    row.put("matchedUserQId", c.getString(c.getColumnIndex(DbHelper.KEY_USER_QUICKBLOX_UID)));
                    row.put("matchedUserId", c.getString(c.getColumnIndex(DbHelper.KEY_USER_ID)));
                    row.put("matchedUserName", c.getString(c.getColumnIndex(DbHelper.KEY_USER_NAME)));
                    row.put("matchedUserImage", c.getString(c.getColumnIndex(DbHelper.KEY_USER_IMAGE)));
                    row.put("isGroup", c.getString(c.getColumnIndex(DbHelper.KEY_IS_GROUP)));
                    row.put("moderator", c.getString(c.getColumnIndex(DbHelper.KEY_MODERATOR)));
                    messageList.add(row);
                } while (c.moveToNext());
            }
            // Each row is copied into a map before the cursor is closed, so the list stays usable
            // after the close.
            c.close();
        }
    }

    private static DisplayImageOptions.Builder cachedOptions(int placeholder) {
        // The same placeholder shows while loading, for an empty URI and on failure. Images are
        // cached in memory and on disk, and EXIF rotation is applied. RGB_565 takes 2 bytes per
        // pixel instead of the 4 of ARGB_8888, so bitmaps use half the memory.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
    }

    /** The running application, for code that is handed no context. */
    public static AppController_Thoddy getInstance() {
        // Returns null until onCreate has run.
        return instance;
    }

    private static SharedPreferences prefs(String name) {
        // MODE_PRIVATE keeps the file readable only by this app. The name is the file name, so
        // renaming one loses every value stored under the old name.
        return instance.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The signed-in user: id, token, profile fields, poll delay. */
    public static SharedPreferences getSpUserInfoThoddy() {
        return prefs("UserInfoThoddy");
    }

    /** is_Login and the first-login flags. */
    public static SharedPreferences getSpIsLoginThoddy() {
        return prefs("IsLoginThoddy");
    }

    /** What outlives a session: the installed version and the GCM registration id. */
    public static SharedPreferences getSpIsFirstInstallThoddy() {
        return prefs("IsFirstInstallThoddy");
    }

    /** Notification switches and the emergency contacts. */
    public static SharedPreferences getSpMatchPrefGMOOH() {
        return prefs("MatchPrefGMOOH");
    }

    /** Match preferences: AgeMin, AgeMax, Distance, Gender. */
    public static SharedPreferences getSpmatchPrefThoddy() {
        return prefs("MatchPrefThoddy");
    }

    public static DbHelper getDBHelper() {
        // A fallback in case dbHelper has been left null. It needs instance to be set.
        if (dbHelper == null)
            dbHelper = new DbHelper(instance);
        return dbHelper;
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public static DisplayImageOptions getImageLoaderOptionsProfilePic() {
        return optionsProfilePic;
    }

    public static DisplayImageOptions getImageLoaderOptionsAppIcon() {
        return optionsAppIcon;
    }

    public static DisplayImageOptions getImageLoaderOptionsProfileCoverPic() {
        return optionsProfileCoverPic;
    }

    public static DisplayImageOptions getImageLoaderOptionsProfileMessage() {
        return optionsProfileMessage;
    }
}
