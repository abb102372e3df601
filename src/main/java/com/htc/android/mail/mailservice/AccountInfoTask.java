package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.util.ICaller;

/**
 * Registers the proxy's callback, then hands the caller to the service.
 */
class AccountInfoTask implements TimedServiceProxy.Task {
    /**
     * The proxy to which this binds.
     */
    final ServiceProxy proxy;
    /**
     * The caller that we're registering.
     */
    final ICaller caller;

    /**
     * Create a new object.
     * @param proxy the service proxy
     * @param caller the caller that you want to register
     */
    AccountInfoTask(final ServiceProxy proxy, final ICaller caller) {
        this.proxy = proxy;
        this.caller = caller;
    }

    @Override
    public void execute() throws RemoteException {
        // The proxy's callback is registered first, so the service can report back to it.
        proxy.service.registerListener(proxy.callback);
        // The same caller may be registered more than once. Nothing here checks whether it is
        // already registered.
        proxy.service.registerCallback(caller);
    }
}
