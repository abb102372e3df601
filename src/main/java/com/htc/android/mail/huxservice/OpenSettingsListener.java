/*
 * Opens the system Settings screen (Settings.ACTION_SETTINGS) for a result, so the owner's
 * onActivityResult sees request code 50 when the user returns.
 */
package com.htc.android.mail.huxservice;

import android.content.DialogInterface;
import android.content.Intent;

class OpenSettingsListener implements DialogInterface.OnClickListener {
    final HuxSetAccountBase owner;
    OpenSettingsListener(HuxSetAccountBase owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //Open the system settings
        Intent intent = new Intent("android.settings.SETTINGS");
        owner.startActivityForResult(intent, 50);
    }
}
