package com.htc.android.mail.mailservice;

/**
 * Prepares the service for stopping, finishes the work and stops at the given start ID.
 */
class StopServiceRunnable implements Runnable {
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
    StopServiceRunnable(final MailService owner, final int stopId) {
        this.owner = owner;
        this.stopId = stopId;
    }

    @Override
    public void run() {
        // prepareStop runs before finishWork, and the stop comes last.
        owner.prepareStop();
        owner.finishWork();
        owner.stopHelper.stopAt(stopId);
    }
}
