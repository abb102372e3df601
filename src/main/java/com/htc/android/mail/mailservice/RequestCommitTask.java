package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.Request;

/**
 * Used to call a method on the client service that takes a request and no other data.
 */
class RequestCommitTask implements TimedServiceProxy.Task {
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
    RequestCommitTask(final ServiceProxy proxy, final Request request) {
        this.proxy = proxy;
        this.request = request;
    }

    @Override
    public void execute() throws RemoteException {
        // The account ID is set before retryRequest, so the retry is applied in the context of the
        // proxy's account.
        proxy.client.setAccountId(proxy.accountId);
        proxy.client.retryRequest(request);
    }
}
