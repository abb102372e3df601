/*
 * Dialog click handler that passes the account id and the receiverList fields f and e to
 * ComposeRecipientUtil.insertContactToPeople, whatever button was pressed.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

import com.htc.android.mail.compose.ComposeRecipientUtil;

class SaveConfirmListener implements DialogInterface.OnClickListener {
    final ComposeActivity activity;

    SaveConfirmListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The activity is wrapped in a WeakReference, so this reference alone does not keep the
        // activity from being garbage-collected.
        ComposeRecipientUtil.insertContactToPeople(
                new WeakReference<ComposeActivity>(activity),
                activity.account.getAccountId(),
                activity.receiverList.f,
                activity.receiverList.e);
    }
}
