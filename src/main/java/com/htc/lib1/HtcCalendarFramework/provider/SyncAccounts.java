/*
 * Supplies the fixed account-type strings that tell calendar sync sources apart, and the phonebook
 * tracking table URI. It also inherits the base calendar content URI. Only the social account type
 * depends on the device: it is chosen by asking AccountManager for installed authenticators, and
 * that answer is cached in a static field.
 */
package com.htc.lib1.HtcCalendarFramework.provider;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.net.Uri;

public final class SyncAccounts extends CalendarUris {

    public static String getGoogleAccountType() {
        return "com.google";
    }

    public static String getExchangeAccountType() {
        return "com.htc.android.mail.eas";
    }

    public static String getPcscAccountType() {
        return "com.htc.pcsc";
    }

    public static String getWindowsLiveAccountType() {
        return "com.htc.android.windowslive";
    }

    // -1 = not checked yet, 0 = no Facebook authenticator, 1 = Facebook authenticator installed
    private static int facebookLoginState = -1;

    public static String getFacebookAccountType(Context context) {
        String accountType = "com.htc.socialnetwork.facebook";
        // The scan runs once per process. The state is set to 0 before the loop, so a missing
        // authenticator leaves it at 0 and later installs are not seen.
        if (facebookLoginState == -1) {
            facebookLoginState = 0;
            AuthenticatorDescription[] authenticators = AccountManager.get(context).getAuthenticatorTypes();
            for (AuthenticatorDescription ad : authenticators) {
                if ("com.facebook.auth.login".equals(ad.type)) {
                    facebookLoginState = 1;
                }
            }
        }
        // A state of 1 switches to the installed authenticator's type. Otherwise the built-in
        // default is returned.
        if (facebookLoginState == 1) {
            accountType = "com.facebook.auth.login";
        }
        return accountType;
    }

    /**
     * The content://... Uri of the phonebook tracking table.
     */
    public static final Uri PHONEBOOK_TRACKING_URI
            = Uri.parse("content://com.android.calendar/myphonebook_tracking");
}
