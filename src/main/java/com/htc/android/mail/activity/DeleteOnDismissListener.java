/*
 * Runs the deferred delete once a confirmation dialog on ReadThreadActivity closes. The result
 * code and the account, mailbox and message ids are read from activity.detailCallback, which the
 * dialog's own handling fills in before dismissal. Only a positive result calls
 * MailOperation.deleteMail, once per recorded message id.
 */
package com.htc.android.mail.activity;

import android.content.DialogInterface;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.MailOperation;

class DeleteOnDismissListener implements DialogInterface.OnDismissListener {
    final ReadThreadActivity activity;
    DeleteOnDismissListener(ReadThreadActivity a) {
        activity = a;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (activity.detailCallback.result == DialogInterface.BUTTON_POSITIVE) {
            if(DebugFlags.debugLog)
                Logger.log("ReadThreadActivity", "delete mail from dismiss listener");

            if(activity.detailCallback.messageIds.length == 1) {
                for (long messageId: activity.detailCallback.messageIds) {
                    MailOperation.deleteMail(activity.appContext, activity.detailCallback.accountId, activity.detailCallback.mailboxId,
                            messageId, activity.group, activity.callingFrom == 106);
                }
            } else {
                for (long messageId: activity.detailCallback.messageIds) {
                    MailOperation.deleteMail(activity.appContext, activity.detailCallback.accountId, activity.detailCallback.mailboxId,
                            messageId, activity.group, activity.callingFrom == 106);
                }
            }
        }
        // Reset runs on every dismissal, including a cancel or back press, so the next dialog
        // starts from cleared callback state.
        activity.detailCallback.reset();
    }

}
