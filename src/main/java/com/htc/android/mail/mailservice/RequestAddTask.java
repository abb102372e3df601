package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.Request;

/**
 * Used to call a method on the client service that takes a request and no other data.
 */
class RequestAddTask implements TimedServiceProxy.Task {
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
     * @param request The request to queue
     */
    RequestAddTask(final ServiceProxy proxy, final Request request) {
        this.proxy = proxy;
        this.request = request;
    }

    @Override
    public void execute() throws RemoteException {
        // The proxy's account ID must be set before the request is queued. Otherwise the request
        // would go to whatever account the client last held.
        proxy.client.setAccountId(proxy.accountId);
        proxy.client.queueRequest(request);
    }
}
