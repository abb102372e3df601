package com.htc.android.mail.mailservice;

/**
 * Runs a job, marks sync as active, finishes the work and stops at the given start ID.
 */
class ServiceTaskSyncRunnable implements Runnable {
    /**
     * The runner that created this task.
     */
    final MailService.ServiceRunner runner;
    /**
     * The job to be run.
     */
    final MailService.SyncJob job;
    /**
     * The start ID at which to stop.
     */
    final int stopId;

    /**
     * Create a new object.
     * @param runner the runner that created this task
     * @param job the job to run first
     * @param stopId the <code>startId</code> at which to stop
     */
    ServiceTaskSyncRunnable(final MailService.ServiceRunner runner, final MailService.SyncJob job,
                            final int stopId) {
        this.runner = runner;
        this.job = job;
        this.stopId = stopId;
    }

    @Override
    public void run() {
        // The job runs first. The owning service's state is updated only after it returns
        // normally.
        job.run();
        MailService.setSyncActive(runner.outer, true);
        runner.outer.finishWork();
        runner.outer.stopHelper.stopAt(stopId);
    }
}
