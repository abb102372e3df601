/*
 * Finishes the owning permission-request activity when its dialog is cancelled, for example by
 * Back or by tapping outside it, so the request screen closes.
 */
package com.htc.android.mail.activity.permission;

import android.content.DialogInterface;

class FinishDialogCancelListener implements DialogInterface.OnCancelListener {

    final RequestPermissionsBaseActivity activity;

    FinishDialogCancelListener(RequestPermissionsBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
