package com.htc.android.mail.mailservice;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Task that runs syncMailbox for one account and folder key, storing the reply in the proxy's
 * result field.
 */
class FetchStringBundleTask implements TimedServiceProxy.Task {
    final ExchangeServiceProxy service;
    final long accountId; final String key; final Bundle extras;
    FetchStringBundleTask(ExchangeServiceProxy service, long accountId, String key, Bundle extras) {
		this.service = service;
		this.accountId = accountId; this.key = key; this.extras = extras;
	}
    @Override
    public void execute() throws RemoteException { service.result = ExchangeServiceProxy.remoteService.syncMailbox(accountId, key, extras); }
	}
