/*
 * Task built by ServiceProxy.setState that registers the proxy's callback on the bound remote
 * service and then forwards the two longs and the int state, unchanged and in order, to the remote
 * setState.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/* package */ class SendMailAction implements TimedServiceProxy.Task {
    final ServiceProxy proxy;
    final long first;
    final long second;
    final int state;

    SendMailAction(ServiceProxy proxy, long first, long second, int state) {
        super();
        this.proxy = proxy;
        this.first = first;
        this.second = second;
        this.state = state;
    }

    @Override
    public void execute() throws RemoteException {
        this.proxy.service.registerListener(this.proxy.callback);
        this.proxy.service.setState(this.first, this.second, this.state);
        return;
    }
}
