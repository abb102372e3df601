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
        // The proxy's callback is registered first, so the service can report back to it.
        proxy.service.registerListener(proxy.callback);
        proxy.service.moveItem(first, second);
    }
}
