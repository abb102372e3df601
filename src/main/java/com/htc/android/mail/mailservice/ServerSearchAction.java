/*
 * Task built by ServiceProxy.syncRequest that registers the proxy's callback on the bound remote
 * service and then hands the same Request object to the remote syncRequest.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.Request;

/* package */ class ServerSearchAction implements TimedServiceProxy.Task {
    final ServiceProxy proxy;
    final Request request;

    ServerSearchAction(ServiceProxy proxy, Request request) {
        super();
        this.proxy = proxy;
        this.request = request;
    }

    @Override
    public void execute() throws RemoteException {
        this.proxy.service.registerListener(this.proxy.callback);
        this.proxy.service.syncRequest(this.request);
        return;
    }
}
