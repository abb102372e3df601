package com.htc.android.mail.mailservice;

/**
 * Clears the job's forced flag and runs it.
 */
class ServiceTaskRunnable implements Runnable {
    /**
     * The runner that created this task.
     */
    final MailService.ServiceRunner runner;
    /**
     * The job to be run.
     */
    final MailService.SyncJob job;

    /**
     * Create a new object.
     * @param runner the runner that created this task
     * @param job the job to run
     */
    ServiceTaskRunnable(final MailService.ServiceRunner runner, final MailService.SyncJob job) {
        this.runner = runner;
        this.job = job;
    }

    @Override
    public void run() {
        // The forced flag is cleared before running, so the job always runs as not forced.
        job.setForced(false);
        job.run();
    }
}
