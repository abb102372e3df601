/*
 * Closes the owning CheckForwardAttachActivity whenever the dialog this listener is attached to is
 * dismissed, and logs the event first when debug logging is on.
 */
package com.htc.android.mail.activity;

import android.content.DialogInterface;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class CheckForwardDismissListener implements android.content.DialogInterface.OnDismissListener {
    final CheckForwardAttachActivity activity;

    CheckForwardDismissListener(CheckForwardAttachActivity checkforwardattachactivity) {
        activity = checkforwardattachactivity;
    }

    @Override
    public void onDismiss(DialogInterface dialoginterface) {
        if(DebugFlags.debugLog)
            Logger.debug("CheckForwardAttachActivity", "onDismiss");
        // Finishing on every dismissal means a back press or an outside tap ends the activity just
        // as a button press would.
        activity.finish();
    }
}
