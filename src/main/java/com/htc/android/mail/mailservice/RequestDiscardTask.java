package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.Request;

/**
 * Used to call a method on the client service that takes a request and no other data.
 */
class RequestDiscardTask implements TimedServiceProxy.Task {
    /**
     * The proxy to which this binds.
     */
    final ServiceProxy proxy;
    /**
     * The one and only parameter of the call.
     */
    final Request request;

    /**
     * Create a new object.
     * @param proxy The proxy to which this task is tied
     * @param request The request to pass to the client
     */
    RequestDiscardTask(final ServiceProxy proxy, final Request request) {
        this.proxy = proxy;
        this.request = request;
    }

    @Override
    public void execute() throws RemoteException {
        // The proxy's callback is registered first, so the service can report back to it.
        proxy.service.registerListener(proxy.callback);
        proxy.service.startRequest(request);
    }
}
