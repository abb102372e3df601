/*
 * Finishes the owning permission-request activity when the dialog button it is attached to is
 * clicked. The base activity passes it next to the settings button of dialog 2034.
 */
package com.htc.android.mail.activity.permission;

import android.content.DialogInterface;

class FinishDialogClickListener implements DialogInterface.OnClickListener {

    final RequestPermissionsBaseActivity activity;

    FinishDialogClickListener(RequestPermissionsBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
