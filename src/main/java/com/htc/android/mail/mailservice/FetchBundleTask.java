package com.htc.android.mail.mailservice;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Task that runs syncMailWith for one account and stores its reply in the proxy's result field.
 */
class FetchBundleTask implements TimedServiceProxy.Task {
    final ExchangeServiceProxy service;
    final long accountId; final Bundle extras;
    FetchBundleTask(ExchangeServiceProxy service, long accountId, Bundle extras) {
		this.service = service;
		this.accountId = accountId; this.extras = extras;
	}
    @Override
    public void execute() throws RemoteException { service.result = ExchangeServiceProxy.remoteService.syncMailWith(accountId, extras); }
	}
