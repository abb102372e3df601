/*
 * Dialog cancel handler that resets the compose activity's send state whenever the dialog it is
 * set on is cancelled.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class SmtpCancelListener implements DialogInterface.OnCancelListener {
    final ComposeActivity activity;

    SmtpCancelListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "mSmtpSendCanceled>");
        activity.resetSendState();
    }

}
