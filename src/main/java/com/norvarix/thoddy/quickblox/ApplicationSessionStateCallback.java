/*
 * Notified when session recreation starts, and again when it finishes with success or failure.
 */
package com.norvarix.thoddy.quickblox;

public interface ApplicationSessionStateCallback {
    public void onStartSessionRecreation();
    public void onFinishSessionRecreation(final boolean success);
}
