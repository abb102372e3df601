package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Calls getAccountId on the remote service for accountName and stores the boxed long for
 * getAccountId's caller to read.
 */
class GetAccountIdCall implements TimedServiceProxy.Task {
	GetAccountIdCall (ExchangeServiceProxy svc, String accountName) {
		this.service = svc;
		this.accountName = accountName;
	}

	@Override
	public void execute() throws RemoteException {
		// Autoboxes the long into result. The proxy then reads it back as a Long.
		service.result = ExchangeServiceProxy.remoteService.getAccountId(accountName);
	}

	final ExchangeServiceProxy service;
	final String accountName;
}
