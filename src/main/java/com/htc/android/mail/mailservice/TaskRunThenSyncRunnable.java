package com.htc.android.mail.mailservice;

/**
 * Runs a job, marks sync as active, finishes the work and stops at the given start ID.
 */
class TaskRunThenSyncRunnable implements Runnable {
    /**
     * The owner service.
     */
    final MailService owner;
    /**
     * The job to run.
     */
    final MailService.SyncJob job;
    /**
     * The start ID at which to stop.
     */
    final int stopId;

    /**
     * Create a new object.
     * @param owner the service object on which this will run
     * @param job the job to run first
     * @param stopId the <code>startId</code> at which to stop
     */
    TaskRunThenSyncRunnable(final MailService owner, final MailService.SyncJob job, final int stopId) {
        this.owner = owner;
        this.job = job;
        this.stopId = stopId;
    }

    @Override
    public void run() {
        // The job runs to completion first. Only afterwards is sync marked active and the service
        // stopped.
        job.run();
        MailService.setSyncActive(owner, true);
        owner.finishWork();
        owner.stopHelper.stopAt(stopId);
    }
}
