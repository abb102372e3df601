/*
 * Dialog button listener that marks the edit intent to delete the current account, then starts
 * incoming verification, which reads that flag from the intent.
 */
package com.htc.android.mail.setup;

import android.content.DialogInterface;

class DiscardChangesListener implements DialogInterface.OnClickListener {
    final EcEditAccountIncoming activity;
    DiscardChangesListener(EcEditAccountIncoming activity) {
        this.activity = activity;
    }
    public void onClick(DialogInterface dialog, int which) {
        activity.accountArgs.setDeleteCurrentAccount(true);
        activity.incomingForm.startVerify(activity);
    }
}
