package com.htc.android.mail.mailservice;

/**
 * Prepares the service for a task and then runs the given job.
 */
class TaskStartRunnable implements Runnable {
    /**
     * The owner service.
     */
    final MailService owner;
    /**
     * The job to run.
     */
    final MailService.SyncJob job;

    /**
     * Create a new object.
     * @param owner the service object on which this will run
     * @param job the sync job that should be run after the preparation
     */
    TaskStartRunnable(final MailService owner, final MailService.SyncJob job) {
        this.owner = owner;
        this.job = job;
    }

    @Override
    public void run() {
        // prepareTask always runs before the job, on the same thread.
        owner.prepareTask();
        job.run();
    }
}
