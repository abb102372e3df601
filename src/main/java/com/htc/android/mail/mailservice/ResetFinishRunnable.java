package com.htc.android.mail.mailservice;

/**
 * Marks sync as inactive, finishes the work and stops at the given start ID.
 */
class ResetFinishRunnable implements Runnable {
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
    ResetFinishRunnable(final MailService owner, final int stopId) {
        this.owner = owner;
        this.stopId = stopId;
    }

    @Override
    public void run() {
        // Sync is marked inactive before finishWork, so the finishing step sees no sync running.
        MailService.setSyncActive(owner, false);
        owner.finishWork();
        // The stop is tied to this start ID, so a newer start request keeps the service alive.
        owner.stopHelper.stopAt(stopId);
    }
}
