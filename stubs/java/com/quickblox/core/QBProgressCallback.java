package com.quickblox.core;

/** Stand-in for the QuickBlox SDK: progress of a download, in percent. */
public interface QBProgressCallback {
    void onProgressUpdate(int progress);
}
