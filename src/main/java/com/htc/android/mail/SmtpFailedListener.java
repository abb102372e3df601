/*
 * Dialog click handler that, whatever button was pressed, saves the draft and then resets the send
 * state.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class SmtpFailedListener implements DialogInterface.OnClickListener {
    final ComposeActivity activity;

    SmtpFailedListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "mSmtpSendFailed>");
        // saveDraft(false) runs before resetSendState, so the message is kept before the send
        // state is cleared.
        activity.saveDraft(false);
        activity.resetSendState();
    }

}
