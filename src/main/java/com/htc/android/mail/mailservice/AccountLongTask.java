package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task run on a service proxy; sets the client's account ID to the proxy's account ID,
 * and then to the given one.
 */
class AccountLongTask implements TimedServiceProxy.Task {
    /**
     * The proxy this task belongs to.
     */
    final ServiceProxy proxy;
    /**
     * The account ID set by the task.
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
        // The client's account ID is set to the proxy's account first, then overwritten. Once
        // execute returns, the client holds this task's accountId, not the proxy's.
        proxy.client.setAccountId(proxy.accountId);
        proxy.client.setAccountId(accountId);
    }
}
