/*
 * Unbinds the owner's serviceConnection through the application context; ExchangeServiceConnection
 * posts this to the UI thread after each connect.
 */
package com.htc.android.mail.huxservice;

class UnbindServiceRunnable implements Runnable {
    final ExchangeServiceConnection owner;
    UnbindServiceRunnable(ExchangeServiceConnection owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.getApplicationContext().unbindService(owner.owner.serviceConnection);
    }
}
