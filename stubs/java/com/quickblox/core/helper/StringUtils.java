package com.quickblox.core.helper;

/** Stand-in for the QuickBlox SDK's string helper. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
