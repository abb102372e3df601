/*
 * Task built by ServiceProxy.copyItem that registers the proxy's callback on the bound remote
 * service and then forwards both longs, in the same order, to the remote copyItem.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/* package */ class FetchMailAgainAction implements TimedServiceProxy.Task {
    final ServiceProxy proxy;
    final long first;
    final long second;

    FetchMailAgainAction(ServiceProxy proxy, long first, long second) {
        super();
        this.proxy = proxy;
        this.first = first;
        this.second = second;
    }

    @Override
    public void execute() throws RemoteException {
        this.proxy.service.registerListener(this.proxy.callback);
        this.proxy.service.copyItem(this.first, this.second);
        return;
    }
}
