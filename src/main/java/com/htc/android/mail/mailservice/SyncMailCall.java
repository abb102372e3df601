package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Calls syncMail for accountId and stores the Boolean outcome in result.
 */
class SyncMailCall implements TimedServiceProxy.Task {
	SyncMailCall (ExchangeServiceProxy svc, long accountId) {
		this.service = svc;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException {
		// As with the other tasks, the outcome is left in service.result, because execute itself
		// returns nothing.
		service.result = ExchangeServiceProxy.remoteService.syncMail(accountId);
	}

	final ExchangeServiceProxy service;
	final long accountId;
}
