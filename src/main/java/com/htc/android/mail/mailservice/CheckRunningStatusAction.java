/*
 * Task built by ServiceProxy.updateFlags that registers the proxy's callback on the bound remote
 * service and then forwards the account id and the int id array to the remote updateFlags,
 * propagating any RemoteException.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/* package */ class CheckRunningStatusAction implements TimedServiceProxy.Task {
    final ServiceProxy proxy;
    final long accountId;
    final int[] ids;

    CheckRunningStatusAction(ServiceProxy proxy, long accountId, int[] ids) {
        super();
        this.proxy = proxy;
        this.accountId = accountId;
        this.ids = ids;
    }

    @Override
    public void execute() throws RemoteException {
        this.proxy.service.registerListener(this.proxy.callback);
        this.proxy.service.updateFlags(this.accountId, this.ids);
        return;
    }
}
