/*
 * Describes one check-in place as immutable values and builds the wording of the dialog shown
 * before checking in. The two flags pick one of four title and message pairs. home() builds the
 * open, non-sharing home entry from the app's saved coordinates.
 */
package com.norvarix.thoddy.models;

import com.norvarix.thoddy.AppController_Thoddy;

/**
 * A place one can check in at, as the nearby lookup gives it. A protected place asks for its
 * password; a shareinfo place shares the user's profile with its host, so it asks first.
 */
public class Place {
    /**
     * The id the backend knows the user's home by; Skip checks in there.
     */
    public static final String HOME_ID = "home";

    private final String name, id, icon, vicinity;
    private final double latitude, longitude;
    private final boolean isProtected, shareInfo;

    public Place(String name, String id, String icon, double latitude, double longitude, String vicinity,
                 boolean isProtected, boolean shareInfo) {
        this.name = name;
        this.id = id;
        this.icon = icon;
        this.latitude = latitude;
        this.longitude = longitude;
        this.vicinity = vicinity;
        this.isProtected = isProtected;
        this.shareInfo = shareInfo;
    }

    /**
     * Home, where the user is now: open, sharing nothing.
     */
    public static Place home() {
        // The coordinates are read at call time, so a home place built before any location is
        // saved carries whatever AppController_Thoddy holds then; the icon and vicinity are empty
        // strings, never null.
        return new Place("Home", HOME_ID, "", AppController_Thoddy.latitude, AppController_Thoddy.longitude,
                "", false, false);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getVicinity() {
        return vicinity;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public boolean isShareInfo() {
        return shareInfo;
    }

    /** The title of the dialog shown before checking in here. */
    public String getDialogTitle() {
        // Both flags are tested first because a place that is both protected and sharing would
        // otherwise fall into the protected-only branch and lose the sharing warning.
        if (isProtected && shareInfo)
            return "Private place";
        if (isProtected)
            return "Password required";
        if (shareInfo)
            return "Share your info";
        return name;
    }

    /** The message of the dialog shown before checking in here. */
    public String getDialogMsg() {
        if (isProtected && shareInfo)
            return name + " is protected and shares your profile with its host. Enter its password to check in.";
        if (isProtected)
            return name + " is protected. Enter its password to check in.";
        if (shareInfo)
            return "Checking in at " + name + " shares your profile with its host. Check in?";
        // With neither flag set and the name "Cafe", the message reads "Check in at Cafe?" and the
        // title is the bare name.
        return "Check in at " + name + "?";
    }
}
