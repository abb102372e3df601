package com.htc.android.mail.mailservice;

/**
 * Sets the service's sync status from the start ID, finishes the work and stops at that ID.
 */
class ResetNotifyRunnable implements Runnable {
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
    ResetNotifyRunnable(final MailService owner, final int stopId) {
        this.owner = owner;
        this.stopId = stopId;
    }

    @Override
    public void run() {
        // The start ID is also passed as the sync status value, and the same ID is then used to
        // stop the service.
        MailService.setSyncStatus(owner, stopId);
        owner.finishWork();
        // This runs only after finishWork, so the work is wrapped up before the service is asked
        // to stop.
        owner.stopHelper.stopAt(stopId);
    }
}
