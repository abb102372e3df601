package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Starts a sync for accountId and stores no result.
 */
class StartSyncCall implements TimedServiceProxy.Task {
	StartSyncCall (ExchangeServiceProxy svc, long accountId) {
		this.service = svc;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException {
		// Fire-and-forget. startSync does not wait for this call.
		ExchangeServiceProxy.remoteService.startSync(accountId);
	}

	final ExchangeServiceProxy service;
	final long accountId;
}
