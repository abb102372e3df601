package com.htc.android.mail.mailservice;

/**
 * Syncs a mailbox of the given account.
 */
class AccountIdSyncRunnable implements Runnable {
    /**
     * The service instance to which this binds.
     */
    final MailService owner;
    /**
     * The account ID.
     */
    final Long accountId;
    /**
     * The mailbox that should be synchronized.
     */
    final long mailboxId;
    /**
     * The type of sync to perform.
     */
    final int syncType;

    /**
     * Create a new object.
     * @param owner the service on which the sync runs
     * @param accountId the ID of the account to sync
     * @param mailboxId the ID of the mailbox to sync
     * @param syncType the type of sync to perform
     */
    AccountIdSyncRunnable(final MailService owner, final Long accountId,
                          final long mailboxId, final int syncType) {
        this.owner = owner;
        this.accountId = accountId;
        this.mailboxId = mailboxId;
        this.syncType = syncType;
    }

    @Override
    public void run() {
        // accountId is a boxed Long and is unboxed here, so a null ID throws NullPointerException
        // when run.
        owner.syncMailbox(accountId, mailboxId, syncType, true);
    }
}
