package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Asks the service's syncCalendar for accountId and stores the Boolean answer.
 */
class SyncCalendarCall implements TimedServiceProxy.Task {
	SyncCalendarCall (ExchangeServiceProxy svc, long accountId) {
		this.service = svc;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException {
		// A null result makes the proxy report false.
		service.result = ExchangeServiceProxy.remoteService.syncCalendar(accountId);
	}

	final ExchangeServiceProxy service;
	final long accountId;
}
