/*
 * Finishes the permission-request activity when the rationale dialog 2033 is cancelled, so no
 * system permission request is made for that launch.
 */
package com.htc.android.mail.activity.permission;

import android.content.DialogInterface;

class RequestCancelListener implements DialogInterface.OnCancelListener {

    final RequestPermissionsBaseActivity activity;

    RequestCancelListener(RequestPermissionsBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
