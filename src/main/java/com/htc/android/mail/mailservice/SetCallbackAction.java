/*
 * Task built by ServiceProxy.registerListener; unlike the other action tasks it registers the
 * listener it was given rather than the proxy's own callback, and it calls nothing else.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/* package */ class SetCallbackAction implements TimedServiceProxy.Task {
    final ServiceProxy proxy;
    final IEmailServiceCallback callback;

    SetCallbackAction(ServiceProxy proxy, IEmailServiceCallback callback) {
        super();
        this.proxy = proxy;
        this.callback = callback;
    }

    @Override
    public void execute() throws RemoteException {
        this.proxy.service.registerListener(this.callback);
        return;
    }
}
