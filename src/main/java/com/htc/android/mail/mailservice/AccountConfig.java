package com.htc.android.mail.mailservice;

import android.content.Context;

import com.htc.android.mail.R;

/**
 * The account configuration that the directory service hands to Exchange clients, read once from
 * the resources.
 */
class AccountConfig {
    private static AccountConfig instance = null;
    private final boolean alternateStrings;

    private AccountConfig(Context context) {
        // Read only in the constructor. A change of the resource value after the first getInstance
        // is not seen.
        alternateStrings = context.getResources().getBoolean(R.bool.use_alternate_exchange_strings);
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. The flag is read once,
     * so contexts passed later are not used.
     */
    static synchronized AccountConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AccountConfig(context.getApplicationContext());
        }
        return instance;
    }

    boolean useAlternateStrings() {
        return alternateStrings;
    }
}
