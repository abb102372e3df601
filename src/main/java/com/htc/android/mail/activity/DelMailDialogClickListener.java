/*
 * Handles the confirm click of the read-screen delete dialog. It first lets the base
 * ChoiceClickListener process the click, then closes the open dialogs. It then looks up each id in
 * the inherited selectedIds in the current thread adapter and deletes the matching message through
 * MailOperation.deleteMail. A missing adapter or a missing message is only logged.
 */
package com.htc.android.mail.activity;

import android.content.DialogInterface;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.read.MailThreadAdapter;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.MailOperation;
import com.htc.android.mail.util.ReadScreenUtil;

class DelMailDialogClickListener extends ReadScreenUtil.ChoiceClickListener {
    final ReadThreadActivity activity;

    DelMailDialogClickListener(ReadThreadActivity readthreadactivity) {
        activity = readthreadactivity;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        super.onClick(dialoginterface, i);
        if(DebugFlags.debugLog)
            Logger.debug("ReadThreadActivity", "click DelMailOnDialog");
        DialogUtil.dismissDialogs(activity.getFragmentManager());
        MailThreadAdapter listAdapter = activity.getCurrentAdapter();
        if(listAdapter == null) {
            Logger.debug("ReadThreadActivity", "listAdapter == null");
        } else {
            // selectedIds is read without a null check, so it must be set before this dialog is
            // clicked.
            long messageIds[] = selectedIds;
            int j = messageIds.length;
            for(int k = 0; k < j; k++) {
                long id = messageIds[k];
                ReadScreenUtil.MessageData data = listAdapter.getItemByMessageId(id);
                // Ids that are no longer in the adapter are skipped and logged, so one stale id
                // does not stop the rest. For example, with selectedIds {5, 9} where 9 is gone, 5
                // is deleted and 9 is logged.
                if(data != null)
                    MailOperation.deleteMail(activity.appContext, data.accountRef, data.mailboxId, data.messageId, activity.group, data.isRead);
                else if(DebugFlags.debugLog)
                    Logger.debug("ReadThreadActivity", (new StringBuilder("data is null, messageId = ")).append(id).toString());
            }
        }
    }
}
