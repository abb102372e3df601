package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task run on a service proxy; sets the client's account ID to the proxy's account ID,
 * and then passes two long values to the client.
 */
class AccountTwoLongTask implements TimedServiceProxy.Task {
    /**
     * The proxy this task belongs to.
     */
    final ServiceProxy proxy;
    /**
     * The first long.
     */
    final long first;
    /**
     * The second long.
     */
    final long second;

    /**
     * Create a new object.
     * @param proxy the service proxy to which this task is tied
     * @param first the first long
     * @param second the second long
     */
    AccountTwoLongTask(final ServiceProxy proxy, final long first, final long second) {
        this.proxy = proxy;
        this.first = first;
        this.second = second;
    }

    @Override
    public void execute() throws RemoteException {
        // The account ID must be set before linkItems, so the link is applied in the context of
        // the proxy's account.
        proxy.client.setAccountId(proxy.accountId);
        // The values go through in the order given. Swapping first and second changes which item
        // is linked to which.
        proxy.client.linkItems(first, second);
    }
}
