/*
 * Wraps an account-setup Intent and reads or writes a boolean smartLoginCheck extra on it; the
 * getter returns false when the extra was never set.
 */
package com.htc.android.mail.setup;

import android.content.Intent;

public class SmartLoginIntent extends AccountSetupIntent {

    public SmartLoginIntent(Intent i) {
        super(i);
    }

    /**
     * get smartLogin settings
     */
    public boolean isSmartLoginCheck() {
        return intent.getBooleanExtra("smartLoginCheck", false);
    }

    /**
     * set smartLogin settings
     */
    public void setSmartLoginCheck(boolean isSmartLoginCheck) {
        intent.putExtra("smartLoginCheck", isSmartLoginCheck);
    }
}
