package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Creates a simple task that takes two long values.
 */
class LongPairTask implements TimedServiceProxy.Task {
    /**
     * The proxy this task belongs to.
     */
    final ServiceProxy proxy;
    /**
     * The first long to be passed to the service.
     */
    final long first;
    /**
     * The second long to be passed to the service.
     */
    final long second;

    /**
     * Create a new object.
     * @param proxy the service proxy to which this task is attached
     * @param first the first long parameter for this item
     * @param second the second long parameter for this item
     */
    LongPairTask(final ServiceProxy proxy, final long first, final long second) {
        this.proxy = proxy;
        this.first = first;
        this.second = second;
    }

    @Override
    public void execute() throws RemoteException {
        // The account ID is set first. moveItem then receives first and second in this order, and
        // swapping them reverses the move.
        proxy.client.setAccountId(proxy.accountId);
        proxy.client.moveItem(first, second);
    }
}
