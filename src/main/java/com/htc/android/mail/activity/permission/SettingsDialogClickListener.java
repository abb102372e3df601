/*
 * Settings button of the denial dialog 2034. It opens the system settings screen for the mail
 * package so permissions can be granted manually, then finishes the request activity.
 */
package com.htc.android.mail.activity.permission;

import android.content.DialogInterface;

import com.htc.android.mail.util.PermissionUtils;

class SettingsDialogClickListener implements DialogInterface.OnClickListener {

    final RequestPermissionsBaseActivity activity;

    SettingsDialogClickListener(RequestPermissionsBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PermissionUtils.openAppSettings(activity, "com.htc.android.mail");
        activity.finish();
    }
}
