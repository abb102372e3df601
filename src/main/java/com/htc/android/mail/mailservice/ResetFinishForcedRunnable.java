package com.htc.android.mail.mailservice;

/**
 * Marks sync as active, finishes the work and stops at the given start ID.
 */
class ResetFinishForcedRunnable implements Runnable {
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
    ResetFinishForcedRunnable(final MailService owner, final int stopId) {
        this.owner = owner;
        this.stopId = stopId;
    }

    @Override
    public void run() {
        // Sync is marked active before finishWork, so the finishing step sees a sync as running.
        MailService.setSyncActive(owner, true);
        owner.finishWork();
        // The stop only takes effect for a matching start ID.
        owner.stopHelper.stopAt(stopId);
    }
}
