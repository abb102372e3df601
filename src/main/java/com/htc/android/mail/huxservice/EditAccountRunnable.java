/*
 * A runnable that, when run, clears the SMTP account-error notification for the edit screen's
 * accountId, using a notifier built from that screen.
 */
package com.htc.android.mail.huxservice;

import com.htc.android.mail.SmtpAccountErrorNotifier;

class EditAccountRunnable implements Runnable {
    HuxEditAccount account = null;
    EditAccountRunnable(HuxEditAccount account) {
        this.account = account;
    }
    @Override
    public void run() {
        SmtpAccountErrorNotifier notifier = new SmtpAccountErrorNotifier(account);
        notifier.clearNotification(account.accountId);
    }

}
