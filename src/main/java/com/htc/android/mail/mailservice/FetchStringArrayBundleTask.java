package com.htc.android.mail.mailservice;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Task that runs syncMailboxes for one account and several folder keys, storing the reply in the
 * proxy's result field.
 */
class FetchStringArrayBundleTask implements TimedServiceProxy.Task {
    final ExchangeServiceProxy service;
    /**
     * The keys array is kept by reference, so later changes by the caller reach the remote call.
     */
    final long accountId; final String[] keys; final Bundle extras;
    FetchStringArrayBundleTask(ExchangeServiceProxy service, long accountId, String[] keys, Bundle extras) {
		this.service = service;
		this.accountId = accountId; this.keys = keys; this.extras = extras;
	}
    @Override
    public void execute() throws RemoteException { service.result = ExchangeServiceProxy.remoteService.syncMailboxes(accountId, keys, extras); }
	}
