/*
 * Task built by ServiceProxy.markRead that registers the proxy's callback on the bound remote
 * service and then forwards the single id to the remote markRead.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/* package */ class SyncPendingAction implements TimedServiceProxy.Task {
    final ServiceProxy proxy;
    final long id;

    SyncPendingAction(ServiceProxy proxy, long id) {
        super();
        this.proxy = proxy;
        this.id = id;
    }

    @Override
    public void execute() throws RemoteException {
        this.proxy.service.registerListener(this.proxy.callback);
        this.proxy.service.markRead(this.id);
        return;
    }
}
