package com.htc.android.mail.mailservice;

/**
 * Unbinds the proxy from its service, marks the task finished and opens its condition.
 */
class EndTaskRunnable implements Runnable {
    /**
     * Reference to the proxy.
     */
    final TimedServiceProxy proxy;

    /**
     * Create a new object.
     * @param proxy the proxy whose task is ended
     */
    EndTaskRunnable(final TimedServiceProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void run() {
        try {
            // Unbinding an already unbound connection throws IllegalArgumentException, which is
            // ignored, so ending twice is harmless.
            proxy.context.unbindService(proxy.connection);
        } catch (IllegalArgumentException ignored) {
        }

        // finished is set before the condition opens, so a waiter released by open sees finished
        // as true.
        proxy.finished = true;
        proxy.condition.open();
    }
}
