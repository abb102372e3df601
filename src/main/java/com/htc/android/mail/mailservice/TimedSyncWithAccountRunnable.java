package com.htc.android.mail.mailservice;

/**
 * Sync job that syncs one account through the service, passing the job's flags.
 */
class TimedSyncWithAccountRunnable extends MailService.SyncJob {
    /**
     * The service instance to which this binds.
     */
    final MailService owner;
    /**
     * The account which should be synchronized.
     */
    final long accountId;
    /**
     * The type of sync to perform.
     */
    final int syncType;

    /**
     * Create a new object.
     * @param owner the service on which the sync runs
     * @param id passed on to {@link MailService.SyncJob}
     * @param msec passed on to {@link MailService.SyncJob}
     * @param force passed on to {@link MailService.SyncJob}
     * @param accountId the ID of the account to sync
     * @param type the type of sync that should be performed
     */
    TimedSyncWithAccountRunnable(final MailService owner, final long id, final int msec,
                                 final boolean force, final long accountId, final int type) {
        super(id, msec, force);
        this.owner = owner;
        this.accountId = accountId;
        syncType = type;
    }

    @Override
    public void run() {
        // Unlike TimedSyncRunnable, this passes the job's forced flag as well. -1L is passed as
        // the mailbox ID.
        owner.syncMailboxFull(accountId, -1L, syncType, isForced(), isBackground());
    }
}
