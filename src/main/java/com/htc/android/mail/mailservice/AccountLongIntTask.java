package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Used for account Id, long, int.
 */
class AccountLongIntTask implements TimedServiceProxy.Task {
    /**
     * The proxy this task belongs to.
     */
    final ServiceProxy proxy;
    /**
     * The first long.
     */
    final long accountId;
    /**
     * An integer.
     */
    final int status;

    /**
     * Create a new object.
     * @param proxy the service proxy to which this task is tied
     * @param accountId the first long
     * @param status the integer
     */
    AccountLongIntTask(final ServiceProxy proxy, final long accountId, final int status) {
        this.proxy = proxy;
        this.accountId = accountId;
        this.status = status;
    }

    @Override
    public void execute() throws RemoteException {
        // The proxy's callback is registered first, so the service can report back to it.
        proxy.service.registerListener(proxy.callback);
        proxy.service.setStatus(accountId, status);
    }
}
