/*
 * Closes the forward-attachment activity's dialogs when a FORWARD_ATTACH_COMPLETE_ACTION broadcast
 * arrives for the same message it is handling.
 */
package com.htc.android.mail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.DialogUtil;

class ForwardAttachCompleteReceiver extends BroadcastReceiver {
    final CheckForwardAttachActivity activity;

    ForwardAttachCompleteReceiver(CheckForwardAttachActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (DebugFlags.debugLog) Logger.debug("CheckForwardAttachActivity", "onReceive()");
        if ("com.htc.android.mail.FORWARD_ATTACH_COMPLETE_ACTION".equals(action)) {
            // A broadcast with no messageId extra reads as -1, so it matches only if the
            // activity's own messageId is also -1. Completions for other messages are ignored.
            if (intent.getLongExtra("messageId", -1) == activity.messageId) {
            	DialogUtil.dismissDialogs(activity.getFragmentManager());
            }
        }
    }
}
