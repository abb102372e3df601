/*
 * Click handler for MailActivity's app-settings dialog; whichever button is reported, it calls
 * PermissionUtils.openAppSettings with the activity and the package name.
 */
package com.htc.android.mail.activity;

import android.content.DialogInterface;

import com.htc.android.mail.util.PermissionUtils;

class OpenAppSettingsListener implements DialogInterface.OnClickListener {
    final MailActivity activity;

    OpenAppSettingsListener(MailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // main UI thread
        PermissionUtils.openAppSettings(activity, "com.htc.android.mail");
    }
}
