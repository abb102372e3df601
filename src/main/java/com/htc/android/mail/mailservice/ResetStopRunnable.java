package com.htc.android.mail.mailservice;

/**
 * Clears the service's ready state, finishes the work and stops at the given start ID.
 */
class ResetStopRunnable implements Runnable {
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
    ResetStopRunnable(final MailService owner, final int stopId) {
        this.owner = owner;
        this.stopId = stopId;
    }

    @Override
    public void run() {
        // The ready flag is cleared before the work is finished, so the finishing step already
        // sees the service as not ready.
        MailService.setReady(owner, false);
        owner.finishWork();
        // Stopping at this start ID only stops the service when it matches the latest start
        // request.
        owner.stopHelper.stopAt(stopId);
    }
}
