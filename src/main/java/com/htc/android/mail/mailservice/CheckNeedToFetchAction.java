/*
 * Query task for ServiceProxy.lookupIds: after registering the proxy's callback it stores the
 * remote lookupIds answer in the proxy's shared result field, which the caller reads once
 * waitForCompletion returns.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/* package */ class CheckNeedToFetchAction implements TimedServiceProxy.Task {
    final ServiceProxy proxy;
    final long[] ids;

    CheckNeedToFetchAction(ServiceProxy proxy, long[] ids) {
        super();
        this.proxy = proxy;
        this.ids = ids;
    }

    @Override
    public void execute() throws RemoteException {
        this.proxy.service.registerListener(this.proxy.callback);
        this.proxy.result = this.proxy.service.lookupIds(this.ids);
        return;
    }
}
