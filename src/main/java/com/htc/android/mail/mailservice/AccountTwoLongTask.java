package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task run on a service proxy; registers the proxy's callback, and then passes two long values to
 * the service.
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
        // The proxy's callback is registered first, so the service can report back to it.
        proxy.service.registerListener(proxy.callback);
        // The values go through in the order given. Swapping first and second changes which item
        // is linked to which.
        proxy.service.linkItems(first, second);
    }
}
