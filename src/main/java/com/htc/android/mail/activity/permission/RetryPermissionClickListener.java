/*
 * Retry button of the rationale dialog. It asks the system for the permissions captured when the
 * dialog was built, using request code 1, so the result comes back to the activity's
 * onRequestPermissionsResult.
 */
package com.htc.android.mail.activity.permission;

import android.content.DialogInterface;

class RetryPermissionClickListener implements DialogInterface.OnClickListener {

    final RequestPermissionsBaseActivity activity;
    final String[] permissions;

    RetryPermissionClickListener(RequestPermissionsBaseActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.requestPermissions(permissions, 1);
    }
}
