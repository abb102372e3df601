package com.htc.android.mail.mailservice;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Calls syncCalendarWith with the bundle for accountId and stores the Boolean outcome in result.
 */
class SyncCalendarWithCall implements TimedServiceProxy.Task {
	SyncCalendarWithCall (ExchangeServiceProxy svc, long accountId, Bundle bundle) {
		this.service = svc;
		this.accountId = accountId;
		this.bundle = bundle;
	}

	@Override
	public void execute() throws RemoteException {
		// The Boolean goes to result. The proxy maps a missing value to false.
		service.result = ExchangeServiceProxy.remoteService.syncCalendarWith(accountId, bundle);
	}

	final ExchangeServiceProxy service;
	final long accountId;
	final Bundle bundle;
}
