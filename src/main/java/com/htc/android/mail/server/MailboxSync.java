package com.htc.android.mail.server;

import android.net.Uri;

import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;

/**
 * Tells the screens watching a mailbox that a sync changed its mails.
 */
public class MailboxSync {

    /**
     * Notifies the observers of the mailbox's row; with syncSeen the observers of the messages
     * too, since read states changed.
     */
    public static void markChanged(long mailboxId, boolean syncSeen) {
        android.content.ContentResolver cr = MailProvider.appContext().getContentResolver();
        // Only the row's URI, the mailboxes URI with the id appended (…/42 for mailbox 42).
        cr.notifyChange(Uri.withAppendedPath(MailProviderContract.mailboxes, Long.toString(mailboxId)), null);
        if (syncSeen) {
            // The whole messages URI, since any message of the mailbox may have changed.
            cr.notifyChange(MailProviderContract.messages, null);
        }
    }
}
