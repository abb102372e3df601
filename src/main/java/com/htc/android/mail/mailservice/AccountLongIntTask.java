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
        // The client is pointed at the proxy's account before the status call, as in the other
        // proxy tasks.
        proxy.client.setAccountId(proxy.accountId);
        // The status call carries its own account ID, which need not equal the proxy's account ID
        // set just above.
        proxy.client.setStatus(accountId, status);
    }
}
