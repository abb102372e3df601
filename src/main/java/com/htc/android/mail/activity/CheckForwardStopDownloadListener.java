/*
 * Dialog button handler that passes control to CheckForwardAttachActivity.deleteAttachAndSendMail,
 * with a debug log entry first when debug logging is on.
 */
package com.htc.android.mail.activity;

import android.content.DialogInterface;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class CheckForwardStopDownloadListener implements android.content.DialogInterface.OnClickListener {
    final CheckForwardAttachActivity activity;

    CheckForwardStopDownloadListener(CheckForwardAttachActivity checkforwardattachactivity) {
        activity = checkforwardattachactivity;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        if(DebugFlags.debugLog)
            Logger.debug("CheckForwardAttachActivity", "click Yes Stop Download");
        // The button index i is ignored, so whichever button this listener is attached to triggers
        // the same delete-and-send step.
        activity.deleteAttachAndSendMail();
    }
}
