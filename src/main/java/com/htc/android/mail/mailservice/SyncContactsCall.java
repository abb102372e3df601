package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * This task asks syncContacts for accountId and stores the Boolean in result.
 */
class SyncContactsCall implements TimedServiceProxy.Task {
	SyncContactsCall (ExchangeServiceProxy svc, long accountId) {
		this.service = svc;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException {
		// The proxy returns false if this call never sets result.
		service.result = ExchangeServiceProxy.remoteService.syncContacts(accountId);
	}

	final ExchangeServiceProxy service;
	final long accountId;
}
