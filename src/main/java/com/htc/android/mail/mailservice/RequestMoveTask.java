package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.Request;

/**
 * Used to call a method on the client service that takes a request and a boolean.
 */
class RequestMoveTask implements TimedServiceProxy.Task {
    /**
     * The proxy this task belongs to.
     */
    final ServiceProxy proxy;
    /**
     * The request.
     */
    final Request request;
    /**
     * A boolean.
     */
    final boolean flag;

    /**
     * Create a new object.
     * @param proxy The proxy to which this task is tied
     * @param request The request object
     * @param flag the boolean passed along with the request
     */
    RequestMoveTask(final ServiceProxy proxy, final Request request, final boolean flag) {
        this.proxy = proxy;
        this.request = request;
        this.flag = flag;
    }

    @Override
    public void execute() throws RemoteException {
        // The proxy's callback is registered first, so the service can report back to it.
        proxy.service.registerListener(proxy.callback);
        // The flag is passed through unchanged. Its meaning is up to the client's sendRequest.
        proxy.service.sendRequest(request, flag);
    }
}
