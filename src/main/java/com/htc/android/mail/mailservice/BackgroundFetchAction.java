/*
 * Task built by ServiceProxy.moveItems that registers the proxy's callback on the bound remote
 * service and then passes both longs and the id array to the remote moveItems, letting any
 * RemoteException propagate.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/* package */ class BackgroundFetchAction implements TimedServiceProxy.Task {
    final ServiceProxy proxy;
    final long first;
    final long second;
    final long[] ids;

    BackgroundFetchAction(ServiceProxy proxy, long first, long second, long[] ids) {
        super();
        this.proxy = proxy;
        this.first = first;
        this.second = second;
        this.ids = ids;
    }

    @Override
    public void execute() throws RemoteException {
        this.proxy.service.registerListener(this.proxy.callback);
        this.proxy.service.moveItems(this.first, this.second, this.ids);
        return;
    }
}
