package com.github.javiersantos.appupdater;

import android.content.Context;

/**
 * Stand-in for the AppUpdater library (no store to ask here): start() finds no update, so it
 * shows nothing.
 */
public class AppUpdater {
    public AppUpdater(Context context) {
    }

    /**
     * start does nothing here, unlike AppUpdater, which checks for a newer release and shows a
     * dialog when it finds one.
     */
    public void start() {
    }
}
