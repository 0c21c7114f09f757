package com.google.android.gms.plus;

import android.accounts.Account;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google+ sign-in (the service is not rebuilt here): reads the device account that a
 * connected GoogleApiClient holds, and signs it out.
 */
public final class Plus {
    private Plus() {
    }

    public static final class AccountApi {
        private AccountApi() {
        }

        /** The account's email, null while not connected. */
        public static String getAccountName(GoogleApiClient client) {
            Account account = client.getAccount();
            return account == null ? null : account.name;
        }

        /** Forgets the signed-in account; the next connect signs in afresh. */
        public static void clearDefaultAccount(GoogleApiClient client) {
            client.disconnect();
        }
    }

    public static final class PeopleApi {
        private PeopleApi() {
        }

        /** A device account holds only its email, so the name is the part before the '@'. */
        public static String getDisplayName(GoogleApiClient client) {
            String email = AccountApi.getAccountName(client);
            // The name is the email's part before the '@', unlike Google+, which gives the display
            // name set on the person's profile.
            return email == null ? null : email.split("@")[0];
        }
    }
}
