package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Despite its name, this task asks isSyncPending for accountId and stores the Boolean in result.
 */
class SyncContactsCall implements TimedServiceProxy.Task {
	SyncContactsCall (ExchangeServiceProxy svc, long accountId) {
		this.service = svc;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException {
		// The proxy returns false if this call never sets result.
		service.result = ExchangeServiceProxy.remoteService.isSyncPending(accountId);
	}

	final ExchangeServiceProxy service;
	final long accountId;
}
