/*
 * Task built by ServiceProxy.deleteItems that registers the proxy's callback on the bound remote
 * service and then forwards the id array to its deleteItems, propagating any RemoteException.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/* package */ class CancelBackgroundAction implements TimedServiceProxy.Task {
    final ServiceProxy proxy;
    final long[] ids;

    CancelBackgroundAction(ServiceProxy proxy, long[] ids) {
        super();
        this.proxy = proxy;
        this.ids = ids;
    }

    @Override
    public void execute() throws RemoteException {
        this.proxy.service.registerListener(this.proxy.callback);
        this.proxy.service.deleteItems(this.ids);
        return;
    }
}
