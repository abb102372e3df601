package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task run on a service proxy; registers the proxy's callback, then drops the queued requests of
 * the given account.
 */
class AccountLongTask implements TimedServiceProxy.Task {
    /**
     * The proxy this task belongs to.
     */
    final ServiceProxy proxy;
    /**
     * The account whose requests are dropped.
     */
    final long accountId;

    /**
     * Create a new task.
     * @param proxy the service proxy to which this task is tied
     * @param accountId the account to set
     */
    AccountLongTask(final ServiceProxy proxy, final long accountId) {
        this.proxy = proxy;
        this.accountId = accountId;
    }

    @Override
    public void execute() throws RemoteException {
        // The proxy's callback is registered first, so the service can report back to it.
        proxy.service.registerListener(proxy.callback);
        proxy.service.cancel(accountId);
    }
}
