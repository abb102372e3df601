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
        // The proxy's account ID is set before deleteItem, so the delete applies in the context of
        // that account.
        proxy.client.setAccountId(proxy.accountId);
        proxy.client.deleteItem(id);
    }
}
