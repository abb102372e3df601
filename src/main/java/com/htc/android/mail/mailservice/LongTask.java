package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Creates a simple task that takes a long and returns.
 */
class LongTask implements TimedServiceProxy.Task {
    /**
     * The proxy this task belongs to.
     */
    final ServiceProxy proxy;

    /**
     * The single long parameter of this call.
     */
    final long id;

    /**
     * Create a new object.
     * @param proxy the service proxy to which this task is attached
     * @param id the long parameter for this item
     */
    LongTask(final ServiceProxy proxy, final long id) {
        this.proxy = proxy;
        this.id = id;
    }

    @Override
    public void execute() throws RemoteException {
        // The proxy's callback is registered first, so the service can report back to it.
        proxy.service.registerListener(proxy.callback);
        proxy.service.deleteItem(id);
    }
}
