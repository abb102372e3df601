/*
 * Dialog button handler that deletes the fragment's selected mails whatever the which value is.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final MailListFragment owner;
    ConfirmClickListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.deleteImpMarkMail();
    }
};
