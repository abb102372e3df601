package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Used to unregister a listener from the client.
 */
class RemoveRequestTask implements TimedServiceProxy.Task {
    /**
     * The proxy to which this binds.
     */
    final ServiceProxy proxy;
    /**
     * The listener to unregister.
     */
    final IEmailServiceCallback listener;

    /**
     * Create a new object.
     * @param proxy the proxy to which this task is tied
     * @param listener the event listener
     */
    RemoveRequestTask(final ServiceProxy proxy, final IEmailServiceCallback listener) {
        this.proxy = proxy;
        this.listener = listener;
    }

    @Override
    public void execute() throws RemoteException {
        // Unlike the other proxy tasks, this one registers no callback before the call.
        proxy.service.unregisterListener(listener);
    }
}
