package com.htc.android.mail.mailservice;

/**
 * Marks sync as active, finishes the work and stops at the given start ID.
 */
class SyncFinishRunnable implements Runnable {
    /**
     * The owner service.
     */
    final MailService owner;
    /**
     * The start ID at which to stop.
     */
    final int stopId;

    /**
     * Create a new object.
     * @param owner the service object on which this will run
     * @param stopId the <code>startId</code> at which to stop
     */
    SyncFinishRunnable(final MailService owner, final int stopId) {
        this.owner = owner;
        this.stopId = stopId;
    }

    @Override
    public void run() {
        // Sync is marked active, then the work is finished, then the service stops at this start
        // ID.
        MailService.setSyncActive(owner, true);
        owner.finishWork();
        owner.stopHelper.stopAt(stopId);
    }
}
