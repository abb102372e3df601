/*
 * Query task for ServiceProxy.hasItem: it registers the proxy's callback, then boxes the remote
 * hasItem boolean with Boolean.valueOf into the proxy's shared result, where the waiting caller
 * unboxes it.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/* package */ class IsNeedToFetchAction implements TimedServiceProxy.Task {
    final ServiceProxy proxy;
    final long id;

    IsNeedToFetchAction(ServiceProxy proxy, long id) {
        super();
        this.proxy = proxy;
        this.id = id;
    }

    @Override
    public void execute() throws RemoteException {
        this.proxy.service.registerListener(this.proxy.callback);
        this.proxy.result = Boolean.valueOf(this.proxy.service.hasItem(this.id));
        return;
    }
}
