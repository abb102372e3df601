package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.util.ICaller;

/**
 * Registers a caller with the client after setting the proxy's account ID.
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
        // The account ID is set before registering the caller, so the registration applies in the
        // context of the proxy's account.
        proxy.client.setAccountId(proxy.accountId);
        // The same caller may be registered more than once. Nothing here checks whether it is
        // already registered.
        proxy.client.registerCallback(caller);
    }
}
