/*
 * Query task for ServiceProxy.getPimService: after registering the proxy's callback it stores the
 * remote getPimService return, possibly null, in the proxy's shared result field for the waiting
 * caller to cast.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/* package */ class GetEasEventCallbackAction implements TimedServiceProxy.Task {
    final ServiceProxy proxy;
    final long id;

    GetEasEventCallbackAction(ServiceProxy proxy, long id) {
        super();
        this.proxy = proxy;
        this.id = id;
    }

    @Override
    public void execute() throws RemoteException {
        this.proxy.service.registerListener(this.proxy.callback);
        this.proxy.result = this.proxy.service.getPimService(this.id);
        return;
    }
}
