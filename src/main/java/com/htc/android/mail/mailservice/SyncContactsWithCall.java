package com.htc.android.mail.mailservice;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Calls syncContactsWith with the given bundle for accountId and stores the Boolean outcome in result.
 */
class SyncContactsWithCall implements TimedServiceProxy.Task {
	SyncContactsWithCall (ExchangeServiceProxy svc, long accountId, Bundle bundle) {
		this.service = svc;
		this.accountId = accountId;
		this.bundle = bundle;
	}

	@Override
	public void execute() throws RemoteException {
		// The bundle is passed through as given. A null result makes the proxy return false.
		service.result = ExchangeServiceProxy.remoteService.syncContactsWith(accountId, bundle);
	}

	final ExchangeServiceProxy service;
	final long accountId;
	final Bundle bundle;
}
