package com.htc.android.mail.mailservice;

import com.htc.android.mail.Account;

/**
 * Looks up an account by a string and, if found, syncs it.
 */
class AccountNameSyncRunnable implements Runnable {
    /**
     * The service instance to which this binds.
     */
    final MailService owner;
    /**
     * The string used to look up the account.
     */
    final String email;
    /**
     * The mailbox to which the sync call is directed.
     */
    final long mailboxId;
    /**
     * The type of sync to perform.
     */
    final int syncType;

    /**
     * Create a new object.
     * @param owner the service on which the sync runs
     * @param email the string used to look up the account
     * @param mailboxId the ID of the mailbox to sync
     * @param syncType the type of sync to perform
     */
    AccountNameSyncRunnable(final MailService owner, final String email, final long mailboxId,
                            final int syncType) {
        this.owner = owner;
        this.email = email;
        this.mailboxId = mailboxId;
        this.syncType = syncType;
    }

    @Override
    public void run() {
        // The lookup runs on this runnable's thread. -1L means no account matched the string.
        long accountId = Account.findAccountIdByEmail(owner, email);
        // When no account matches, nothing is synced and nothing else happens.
        if (accountId != -1L) {
            // These syncs always run with the background flag set to true.
            owner.syncMailbox(accountId, mailboxId, syncType, true);
        }
    }
}
